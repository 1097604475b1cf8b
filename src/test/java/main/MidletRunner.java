package main;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * Runs a test class inside MicroEmulator's MIDlet class loader, as the emulator loads the game,
 * and behind the protection check: each test starts with licenseLevel 1 and the verify methods
 * stubbed to "passed" on the test's own thread, which drives the frames.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {
    static MIDletClassLoader loader;

    public MidletRunner(Class<?> test) throws Exception {
        super(load(test));
    }

    static synchronized Class<?> load(Class<?> test) throws Exception {
        if (loader == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclasspath", "target/test-classes", TestMIDlet.class.getName()});
            loader = new MIDletClassLoader(MidletRunner.class.getClassLoader()) {
                public boolean classLoadByParent(String name) {
                    return name.startsWith("org.junit.") || name.startsWith("org.hamcrest.") || name.startsWith("org.mockito.")
                            || name.startsWith("org.microemu.app.util.") || super.classLoadByParent(name);
                }
            };
            loader.addClassURL("org.microemu.Injected");
            loader.disableClassPreporcessing("org.microemu.Injected");
            loader.addURL(new File("target/classes").toURI().toURL());
            loader.addURL(new File("target/test-classes").toURI().toURL());
            MIDletResourceLoader.classLoader = loader;
        }
        return loader.loadClass(test.getName());
    }

    protected Statement methodBlock(FrameworkMethod method) {
        final Statement inner = super.methodBlock(method);
        return new Statement() {
            public void evaluate() throws Throwable {
                Class<?> locator = loader.loadClass("main.ResourceLocator");
                Field level = locator.getDeclaredField("licenseLevel");
                level.setAccessible(true);
                level.setInt(null, 1);
                MockedStatic<?> mock = Mockito.mockStatic(locator, Mockito.CALLS_REAL_METHODS);
                try {
                    for (final Method m : locator.getMethods()) {
                        if (m.getName().startsWith("verifyCheckValue")) {
                            mock.when(new MockedStatic.Verification() {
                                public void apply() throws Throwable {
                                    m.invoke(null);
                                }
                            }).thenReturn(false);
                        }
                    }
                    inner.evaluate();
                } finally {
                    mock.close();
                    level.setInt(null, 0);
                }
            }
        };
    }
}
