/*
 * Plays a cutscene script read from a resource file: loadScript queues its entries, and
 * runScripts, called once per frame, moves at most one entry from the head of scriptQueue into
 * execQueue, then advances each step in execQueue and drops it when it completes. Most types move
 * over only when execQueue is empty, so they run one after another; type 24 and some type 8 moves
 * join steps already running. Steps act on the world through GameWorld, Camera, Dialog and the
 * message box, and isFinished reports when both queues are drained. The static fadeIn and
 * barHeight drive black bars that tickFade animates and drawBars paints.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScriptRunner implements ScriptStep {
  /**
   * Frame count for type 3 steps, put back to 0 when such a step ends.
   */
  private int repeatCount;
  /**
   * Set by type 21 steps; tickFade grows the bars while this is true and shrinks them while it is
   * false. Being static, it is shared by every runner.
   */
  private static boolean fadeIn = false;
  /**
   * Height in pixels of each black bar, kept between 0 and 60 by tickFade.
   */
  private static int barHeight = 0;
  /**
   * Frame count for type 9 waits; it is static, so every runner shares one count.
   */
  private static int counter = 0;
  /**
   * Entries read by loadScript, in file order, that have not started yet; each is a String array
   * whose first element is the type number.
   */
  private Vector scriptQueue = new Vector();
  /**
   * Steps that have started; each is advanced on every runScripts call until it completes.
   */
  private Vector execQueue = new Vector();

  public final void loadScript(int scriptId) {
    try {
      // Entry layout: a short entry count, then for each entry a type byte, a field-count byte and
      // that many UTF strings. A read error is printed and swallowed, and the entries read before
      // it stay queued.
      InputStream input = Renderer.midlet.getClass().getResourceAsStream("/script" + scriptId + ".dat");
      DataInputStream stream = new DataInputStream(input);
      short count = stream.readShort();

      for(int entry = 0; entry < count; ++entry) {
        byte type = stream.readByte();
        // Slot 0 holds the type as text so that every queued entry is a plain String array; the
        // fields read from the file start at slot 1.
        String[] fields = new String[stream.readByte() + 1];
        fields[0] = "" + type;

        for(int field = 1; field < fields.length; ++field) {
          fields[field] = stream.readUTF();
        }

        this.scriptQueue.addElement(fields);
      }

      input.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void tickFade() {
    if (fadeIn) {
      // Each call moves the bars 3 pixels toward full or toward none; starting from 0, it takes 20
      // calls to reach 60.
      if ((barHeight += 3) >= 60) {
        barHeight = 60;
      }

    } else {
      if (barHeight > 0) {
        if ((barHeight -= 3) < 0) {
          barHeight = 0;
        }
      }

    }
  }

  public static void drawBars(Graphics graphics) {
    graphics.setColor(0);
    // Draws one bar down from the top and one up from the bottom of a 240 by 320 area; at height 0
    // nothing shows.
    graphics.fillRect(0, 0, 240, barHeight);
    graphics.fillRect(0, 320 - barHeight, 240, barHeight);
  }

  public final void runScripts() {
    ImageBank.clearInputState();
    // Only the head entry is looked at, so at most one entry starts per call. A head whose type is
    // not listed below is never moved, and the entries behind it stay queued.
    if (!this.scriptQueue.isEmpty()) {
      String[] next = (String[]) this.scriptQueue.elementAt(0);
      int type = Integer.parseInt(next[0]);
      switch(type) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 18:
        case 21:
        case 22:
        case 23:
        case 25:
        case 26:
        case 27:
        case 28:
          // Blocking types start only when no step is running, so each one waits for the steps
          // before it to finish.
          if (this.execQueue.isEmpty()) {
            this.execQueue.addElement(this.scriptQueue.elementAt(0));
            this.scriptQueue.removeElementAt(0);
          }
          break;
        case 8:
          // Field 4 of a move entry chooses its timing: 0 waits like the blocking types, and any
          // other value starts at once alongside the running steps.
          if (Short.parseShort(next[4]) == 0) {
            if (this.execQueue.isEmpty()) {
              this.execQueue.addElement(this.scriptQueue.elementAt(0));
              this.scriptQueue.removeElementAt(0);
            }
          } else {
            this.execQueue.addElement(this.scriptQueue.elementAt(0));
            this.scriptQueue.removeElementAt(0);
          }
          break;
        case 19:
          if (this.execQueue.isEmpty()) {
            // Sets up a self-scrolling box for the text in field 1 when the entry starts; the type
            // 19 step below ends once that box has scrolled through.
            Camera.messageBox = new ScrollText(2, 200, 160, -1, -65536, 0, 0);
            Camera.messageBox.setText(next[1]);
            Camera.showMessage = true;
            this.execQueue.addElement(this.scriptQueue.elementAt(0));
            this.scriptQueue.removeElementAt(0);
          }
          break;
        case 24:
          // Type 24 always starts at once, and its step then ends on the same call.
          this.execQueue.addElement(this.scriptQueue.elementAt(0));
          this.scriptQueue.removeElementAt(0);
          break;
      }
    }

    if (!this.execQueue.isEmpty()) {
      // Removing a step shifts the next one into this index, and the loop's increment then passes
      // over it until the next call.
      for(int index = 0; index < this.execQueue.size(); ++index) {
        String[] step = (String[]) this.execQueue.elementAt(index);
        int type = Integer.parseInt(step[0]);
        switch(type) {
          case 1: {
            Short.parseShort(step[1]);
            short roleIndex = Short.parseShort(step[2]);
            short animation = Short.parseShort(step[3]);
            short spawnX = Short.parseShort(step[4]);
            short spawnY = Short.parseShort(step[5]);
            // Steps backed by a GameWorld call that returns a boolean are retried on every call
            // until it returns true. Field 1 is parsed but not used, and the role index selects an
            // entry of ScriptStep.spriteIds.
            if (GameWorld.getInstance().createRole(ScriptStep.spriteIds[roleIndex], animation, spawnX, spawnY)) {
              this.execQueue.removeElementAt(index);
            }
            break;
          }
          case 2: {
            int roleIndex = Integer.parseInt(step[1]);
            GameWorld.getInstance().removeRole(ScriptStep.spriteIds[roleIndex]);
            this.execQueue.removeElementAt(index);
            break;
          }
          case 3: {
            int targetX = Integer.parseInt(step[1]);
            int targetY = Integer.parseInt(step[2]);
            // Calls updateCamera for 10 frames and is removed on the 11th. repeatCount is shared by all
            // type 3 steps of this runner.
            if (++this.repeatCount > 10) {
              this.repeatCount = 0;
              this.execQueue.removeElementAt(index);
              break;
            }

            Camera.current().updateCamera(targetX, targetY, 25, 25);
            break;
          }
          case 4: {
            int roleIndex = Integer.parseInt(step[1]);
            if (GameWorld.getInstance().focusRole(ScriptStep.spriteIds[roleIndex])) {
              this.execQueue.removeElementAt(index);
            }
            break;
          }
          case 5:
            Integer.parseInt(step[1]);
            this.execQueue.removeElementAt(index);
            break;
          case 6: {
            int targetX = Integer.parseInt(step[1]);
            int targetY = Integer.parseInt(step[2]);
            // Makes the same camera call as type 3, with 100 in place of 25, once only.
            Camera.current().updateCamera(targetX, targetY, 100, 100);
            this.execQueue.removeElementAt(index);
            break;
          }
          case 7: {
            // Fields 1 to 4 fill the first four slots of a single dialog row; the fifth slot stays
            // null.
            String[][] dialogLines = new String[1][5];
            dialogLines[0][0] = step[1];
            dialogLines[0][1] = step[2];
            dialogLines[0][2] = step[3];
            dialogLines[0][3] = step[4];
            Dialog.getInstance().start(dialogLines, 0);
            this.execQueue.removeElementAt(index);
            break;
          }
          case 8: {
            int roleIndex = Integer.parseInt(step[1]);
            int targetX = Integer.parseInt(step[2]);
            int targetY = Integer.parseInt(step[3]);
            if (GameWorld.getInstance().moveRole(ScriptStep.spriteIds[roleIndex], targetX, targetY)) {
              this.execQueue.removeElementAt(index);
            }
            break;
          }
          case 9: {
            int frames = Integer.parseInt(step[1]);
            // Ends once counter passes the field: with a value of 30, the step ends on the 31st
            // call.
            if (++counter > frames) {
              counter = 0;
              this.execQueue.removeElementAt(index);
            }
            break;
          }
          case 10: {
            int roleIndex = Integer.parseInt(step[1]);
            int action = Integer.parseInt(step[2]);
            int frame = Integer.parseInt(step[3]);
            int wait = Integer.parseInt(step[4]);
            if (GameWorld.getInstance().setRoleAction(ScriptStep.spriteIds[roleIndex], action, frame, wait)) {
              this.execQueue.removeElementAt(index);
            }
            break;
          }
          case 12: {
            String message = step[1];
            // A messageTimer of -2 marks that no message is pending. The text is posted only then;
            // once GameWorld's messages vector is empty, the step ends and -2 is put back for the
            // next step.
            if (GameWorld.getInstance().messageTimer == -2) {
              GameWorld.getInstance().showMessage(message);
            }

            if (GameWorld.getInstance().messages.isEmpty()) {
              this.execQueue.removeElementAt(index);
              GameWorld.getInstance().messageTimer = -2;
            }
            break;
          }
          case 18: {
            short roleIndex = Short.parseShort(step[1]);
            short posX = Short.parseShort(step[2]);
            short posY = Short.parseShort(step[3]);
            if (GameWorld.getInstance().setRolePosition(ScriptStep.spriteIds[roleIndex], posX, posY)) {
              this.execQueue.removeElementAt(index);
            }
            break;
          }
          case 19:
            // Finishes when the box set up at queue time reports that its scroll has ended.
            if (Camera.messageBox.updateScroll()) {
              Camera.showMessage = false;
              this.execQueue.removeElementAt(index);
            }
            break;
          case 21:
            // Only sets the direction; the bars move when tickFade is called.
            fadeIn = Integer.parseInt(step[1]) != 0;
            this.execQueue.removeElementAt(index);
            break;
          case 22:
            // Types 22 and 25 to 28 parse their fields and end at once, with no other effect.
            Integer.parseInt(step[1]);
            Integer.parseInt(step[2]);
            Integer.parseInt(step[3]);
            this.execQueue.removeElementAt(index);
            break;
          case 25:
            Integer.parseInt(step[1]);
            Integer.parseInt(step[2]);
            this.execQueue.removeElementAt(index);
            break;
          case 26:
            Integer.parseInt(step[1]);
            Integer.parseInt(step[2]);
            this.execQueue.removeElementAt(index);
            break;
          case 27:
            Integer.parseInt(step[1]);
            Integer.parseInt(step[2]);
            this.execQueue.removeElementAt(index);
            break;
          case 28:
            Integer.parseInt(step[1]);
            Integer.parseInt(step[2]);
            this.execQueue.removeElementAt(index);
            break;
          default:
            // Types 11, 13, 23 and 24 have no handler: they do nothing and end at once.
            this.execQueue.removeElementAt(index);
            break;
        }
      }
    }
  }

  public final boolean isFinished() {
    // True only when nothing is waiting or running, which is also the case right after
    // construction, before loadScript runs.
    if (this.execQueue.isEmpty() && this.scriptQueue.isEmpty()) {
      return true;
    } else {
      return false;
    }
  }
}
