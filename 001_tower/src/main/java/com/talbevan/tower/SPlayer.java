/*
 * Loads six MIDI clips into realized, prefetched players when constructed and plays them by index,
 * with the order of sounds fixing each index. Every clip, the title music included, stays silent
 * while the menu's sound option, options[0], is off. The title clip at index 5 loops without end,
 * and musicStarted keeps startTitleMusic from starting it again until stopTitleMusic clears the
 * flag.
 */
package com.talbevan.tower;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SPlayer implements PlayerListener {

 /**
  * Static, so each new SPlayer replaces the players of any earlier one.
  */
 private static Player[] players;

 private static final String[] sounds = {
     "/mid/fanfare.mid",
     "/mid/gameover.mid",
     "/mid/enemy.mid",
     "/mid/fire.mid",
     "/mid/oops.mid",
     "/mid/title.mid"};

 private boolean musicStarted = false;
 public final void playerUpdate(Player player, String event,Object eventData) {

 }
 public final void startTitleMusic() {
   try {
     if (!musicStarted) {
       if (GameMidlet.menuScreen.options[0]) { //   Start playing title music
         musicStarted = true;
         if (players[5] != null)
           playSound(5);
       }
     }
   } catch (Exception ex) {
     System.out.println("Exception: " +ex.getMessage());
   }
 }
 public final void stopTitleMusic() {
   musicStarted = false;
   if (players[5] != null) {
     try {
       players[5].stop();

     } catch (Exception ex) {}
   }
 }

 public SPlayer() {
   try {
//       Create players
     players = new Player[sounds.length];
     // A failure ends the loop, so the players after the failing clip stay null, which the null
     // checks elsewhere allow for.
     for (int i = 0; i < sounds.length; i++) {
       InputStream is = getClass().getResourceAsStream(sounds[i]);
       players[i] = Manager.createPlayer(is, "audio/midi");
       players[i].realize();
       players[i].prefetch();
       is.close();
       players[i].addPlayerListener(this);
     }
     players[5].setLoopCount( -1);

   }
   catch (Exception ex) {
     System.out.println("Exception: " +ex.getMessage());
   }
   startTitleMusic();
 }

 public final void playSound(int i) {
   if(!GameMidlet.menuScreen.options[0])
     return;
   if (players[i] != null) {
     try {
       players[i].stop();
       players[i].start();
     }
     catch (Exception ex) {}
   }
 }


}
