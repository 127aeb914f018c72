/*
 * Shows a black full-screen splash image, then switches the display to another screen after three
 * seconds or as soon as a key or command arrives. Setup takes two equals calls in order, the
 * midlet first and then the next screen. Only the second call starts the timer, and finish needs
 * both values.
 */
package T;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Splash extends Canvas implements CommandListener {

    private ML midlet = null;
    private Displayable next = null;
    private Image img = null;
    private Timer timer = null;

    Splash() {
        this.setFullScreenMode((byte) I.fullScreen != 0);
    }

    // Used as a setter: the first call passes the midlet, the second the screen to show afterwards.
    public boolean equals(Object o) {
        if (this.midlet == null) {
            this.midlet = (ML) o;
            try {
                // If the image cannot be loaded, it is ignored and paint draws only the black
                // background.
                this.img = Image.createImage("/Images/Splash.png");
            } catch (Exception e) {
            }
        } else if (this.next == null) {
            this.next = (Displayable) o;
            this.startTimer();
        }
        // Always returns false, so the object never reports itself equal to anything.
        return false;
    }

    private void startTimer() {
        if (this.timer != null) {
            // Cancelling an earlier timer stops two scheduled tasks from both switching screens.
            this.timer.cancel();
        }
        this.timer = new Timer();
        TimerTask tt = new TimerTask() {
            public void run() {
                if (Splash.this.timer != null) {
                    Splash.this.finish();
                }
            }
        };
        this.repaint();
        // After a 3000 ms delay the task calls finish on the timer's own thread.
        this.timer.schedule(tt, 3000);
    }

    private void finish() {
        this.timer.cancel();
        Display.getDisplay(this.midlet).setCurrent(this.next);
    }

    public void paint(Graphics g) {
        int w = this.getWidth(),
                h = this.getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        if (this.img != null)
            g.drawImage(this.img, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    public void commandAction(Command c, Displayable d) {
        // Any command or key press skips the rest of the wait.
        this.finish();
    }

    public void keyPressed(int keyCode) {
        this.finish();
    }

}
