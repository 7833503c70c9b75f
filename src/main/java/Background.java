/*
 * Plays one looping background track through a Player, built either from a ResourceLoader stream
 * with a given content type or from a class resource played as MIDI. Both builders set endless
 * looping and realize the player, and they swallow failures, so player may stay null. play, stop
 * and close each catch any exception, including one from a null player.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class Background {

    private Thread thread;



    public Player player;


    public Background(ResourceLoader resource,String file,String type)
    {
            player=createPlayer(resource,file,type);
    }

    public Background(String name) {
		try {
			// Any error leaves player null.
			player = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
			player.setLoopCount(-1);
			player.realize();

		}catch (Exception e){
		}
	}

    private Player createPlayer(ResourceLoader resource,String file,String type) {
        Player tempPlayer = null;
        try {

            tempPlayer = Manager.createPlayer(resource.getResourceStream(file),type);

            tempPlayer.setLoopCount(-1);
            tempPlayer.realize();
        } catch (MediaException e) {

        } catch (IOException e) {

        }
        return tempPlayer;
    }


    public void play() {
        // Music is off when the first settings entry is 0.
        if(GameCanvas.settings[0] ==0) return;

        try {
            player.start();
        } catch (Exception e) {
        }

    }

    public void stop() {
        try {

            if (player.getState() == Player.STARTED)
                player.stop();
            // Deallocating after stopping leaves the player able to be started again by play,
            // unlike close, which also clears player.
            player.deallocate();
        } catch (Exception e) {
        }
    }

    public void close()
	{
		try
		{
			if (player.getState() == Player.STARTED)
	            player.stop();
			player.deallocate();
	   		player.close();	   	
	   		player = null;	   	
		}
		catch(Exception e)
		{
           e.printStackTrace();
		}
	}
}
