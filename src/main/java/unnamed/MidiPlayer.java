/*
 * Plays one looping MIDI resource at a time through the MIDP media API. play replaces any current
 * player and realizes and prefetches the new one, so start can begin playback at once. close
 * releases the player and clears the remembered source name. The integer volume is shared by
 * applyVolume, start and restart. A volume of zero or less makes start close the player instead of
 * playing it.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import main.ResourceLocator;

public final class MidiPlayer
{
    private Player player = null;
    public int volume;
    private VolumeControl volumeControl = null;
    public String sourceName;

    public final void play(String source)
    {
        // Releasing the previous player first keeps at most one player open.
        close();

        try
        {
            sourceName = source;
            player = Manager.createPlayer(ResourceLocator.openResource(getClass(), source), "audio/midi");

            if(player != null && player.getState() != Player.CLOSED)
            {
                player.realize();
                player.prefetch();
            }

            applyVolume();
        }
        catch(Exception exception)
        {
            // A failure leaves the player as far as it got, or null.
            ;
        }
    }

    public final void applyVolume()
    {
        if(player != null)
        {
            volumeControl = (VolumeControl)player.getControl("VolumeControl");
            // The level is volume times 25, so volume 4 gives 100.
            volumeControl.setLevel(volume * 25);
        }
    }

    public final void start()
    {
        if(volume <= 0)
        {
            close();
            return;
        }

        try
        {
            if(player != null && player.getState() == Player.PREFETCHED)
            {
                // A loop count of -1 repeats playback indefinitely.
                player.setLoopCount(-1);
                player.start();
            }
        }
        catch(Exception exception)
        {
            ;
        }
    }

    public final void stop()
    {
        try
        {
            if(player != null && player.getState() == Player.STARTED)
            {
                player.stop();
            }
        }
        catch(Exception exception)
        {
            ;
        }
    }

    public final void close()
    {
        if(player != null)
        {
            player.close();
            player = null;
            System.gc();
            sourceName = null;
        }
    }

    public final void restart()
    {
        // Only a player that is open but not playing is rebuilt from the stored source name, and
        // close clears both.
        if(player != null && player.getState() != Player.STARTED && volume > 0)
        {
            play(sourceName);
        }
    }
}
