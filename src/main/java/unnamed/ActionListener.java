/*
 * Callback through which a child widget reports a state code to its owner.
 */
package unnamed;

public interface ActionListener
{

/**
 * 在用户与对象交互时调用
 */
 void onAction(int state);

}
