/*
 * Plays a dialogue script one line at a time, where each line is an array of speaker name,
 * portrait id, a further number and text. advance moves to the next line once the text box reports
 * its scroll finished. After the last line, advance resets and clears the static instance, so the
 * next getInstance builds a fresh dialog. lineReady tells other code that a line is showing.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Dialog {
    private DialogFrame frame;
    private ScrollText textBox;
    private String[][] script; 
    private int scriptIndex; 
    private String speaker; 
    private int portraitId; 
    public static boolean lineReady; 
    private static Dialog instance = new Dialog(); 
    private int boxHeight = 60; 
    private static int tick = 0;
    
    public static Dialog getInstance() {
        if (instance == null) instance = new Dialog();
        return instance;
    }
    
    private Dialog() {
        frame = new DialogFrame();
        textBox = new ScrollText(1, 230,
                                          boxHeight - 10,
                                          -1, -65536, 0, 0);
    }
    
    public final void advance() {
        if (textBox.updateScroll()) { 
        				if ((++scriptIndex) > (script.length - 1)) {
					if(instance!=null){
						textBox.clearLines();
						lineReady = false;
						scriptIndex = 0;
						script = null;
						instance = null;
					}
                return; 
            }
            showLine(script[scriptIndex]); 
        } 
    }
        
    /**
     * start must run before draw, since draw reads the speaker that showLine sets.
     */
    public final void start(String[][] script, int talkIndex) {
        this.script = script;
        showLine(this.script[0]);
    }

    private void showLine(String[] line) {
        textBox.setText(line[3]); 
        speaker = line[0];
        portraitId= Integer.parseInt(line[1]);
        // line[2] must still be a decimal integer, or parseInt throws.
        Integer.parseInt(line[2]);
        lineReady = true; 
    }

    public final void draw(Graphics g) {
        // A speaker of "0" hides the name tag. Portrait 0 places the tag at the left edge, and any
        // other value right-aligns it 16 px plus the name width from the screen's right edge.
        if (!speaker.equals("0")) { 
            if(portraitId==0){
                GameWorld.getInstance().drawFrame(0, g, 0, 320 - (boxHeight + Renderer.fontHeight) - 4, speaker.length() - 1);
                Renderer.setFontSize(Font.SIZE_SMALL); 
                Renderer.drawText(g, speaker, (0 + 8) + 2, 320 - (boxHeight + Renderer.fontHeight), 
                                  0xFFFFFFFF, 0xFFFFFFFF, 0);}
            else{
                GameWorld.getInstance().drawFrame(0, g, 240 - (16 + Renderer.measureText(speaker)), 320 - (boxHeight + Renderer.fontHeight) - 4, speaker.length() - 1);
                Renderer.drawText(g, speaker, 240 - (16 + Renderer.measureText(speaker)) + 8 + 2, 320 - (boxHeight + Renderer.fontHeight), 
                0xFFFFFFFF, 0xFFFFFFFF, 0);
            }
        }
        
        GameWorld.getInstance().drawFrame(1, g, 0, 320 - boxHeight, 240);
        textBox.paint(g, 10, 320 - boxHeight, 220, boxHeight, 
        Graphics.HCENTER | Graphics.VCENTER);
    }
    
}
