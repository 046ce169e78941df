/*
 * Loads one sprite sheet. The constructor reads that image's frame rectangles, anchor offsets and
 * animation sequences from a shared packed table, then loads the image itself. draw() clips to one
 * frame's rectangle and shifts the whole sheet so that frame lands at its anchor. frameAt() turns
 * a timer value into a frame number for draw(). Both methods index arrays that only the
 * constructor fills.
 */
package common;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    public Image image;
    private int frameCount;
    private int[] offsetX;
    private int[] offsetY;
    public int[] widths;
    public int[] heights;
    private int[] anchorX;
    private int[] anchorY;
    private int animCount;
    private int[] animStart;
    private int[] animLength;
    private int[] animDelay;
    private int[] animSpan;
    private boolean[] animLoops;
    private int[] frameIndices;

    public Sprite(String name) {
        int resourceIndex = -1;
        // Scans every entry without breaking, so if a name repeats the last match wins. If nothing
        // matches, the index stays -1, the offset lookup below throws, and the catch leaves image
        // and every table unset.
        for (int i = 0; i < Display.resourceCount; ++i) {
            if (Display.resourceNames[i].equals(name)) {
                resourceIndex = i;
            }
        }

        DataInputStream in = null;
        try {
            // Frame and animation tables of every image are packed into the "/IMGZ" resource
            InputStream resource = (new StringBuffer()).getClass().getResourceAsStream("/IMGZ");
            in = new DataInputStream(resource);
            in.skipBytes(Display.resourceOffsets[resourceIndex]);
            // Format 1 stores each frame field as one unsigned byte; any other value uses unsigned
            // two-byte shorts.
            int format = in.readUnsignedByte();
            frameCount = in.readUnsignedByte();
            offsetX = new int[frameCount];
            offsetY = new int[frameCount];
            widths = new int[frameCount];
            heights = new int[frameCount];
            anchorX = new int[frameCount];
            anchorY = new int[frameCount];

            int i;
            for (i = 0; i < frameCount; ++i) {
                if (format == 1) {
                    offsetX[i] = in.readUnsignedByte();
                    offsetY[i] = in.readUnsignedByte();
                    widths[i] = in.readUnsignedByte();
                    heights[i] = in.readUnsignedByte();
                    // Anchors are stored biased by 127, so a stored 130 becomes 3 and a stored 0
                    // becomes -127.
                    anchorX[i] = in.readUnsignedByte() - 127;
                    anchorY[i] = in.readUnsignedByte() - 127;
                } else {
                    offsetX[i] = in.readUnsignedShort();
                    offsetY[i] = in.readUnsignedShort();
                    widths[i] = in.readUnsignedShort();
                    heights[i] = in.readUnsignedShort();
                    anchorX[i] = in.readUnsignedShort() - 127;
                    anchorY[i] = in.readUnsignedShort() - 127;
                }
            }

            animCount = in.readUnsignedByte();
            int indexCount = in.readUnsignedByte();
            animStart = new int[animCount];
            animLength = new int[animCount];
            animSpan = new int[animCount];
            animDelay = new int[animCount];
            animLoops = new boolean[animCount];
            frameIndices = new int[indexCount];
            int offset = 0;

            int anim;
            for (anim = 0; anim < animCount; ++anim) {
                animLength[anim] = in.readUnsignedByte();
                // Each animation's frame numbers sit back to back in frameIndices, so its start is
                // the running sum of earlier lengths: lengths 3 and 4 give starts 0 and 3.
                animStart[anim] = offset;
                offset += animLength[anim];
                i = in.readUnsignedByte();
                animLoops[anim] = i != 0;
                animDelay[anim] = in.readUnsignedByte();
                // A stored delay of 2 shows each frame for 3 timer units: with length 4 the span is 12.
                ++animDelay[anim];
                animSpan[anim] = animDelay[anim] * animLength[anim];

                for (i = 0; i < animLength[anim]; ++i) {
                    frameIndices[i + animStart[anim]] = in.readUnsignedByte();
                }
            }

            in.close();
            image = Image.createImage("/" + name);
        } catch (Exception e) {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {
            }
            System.gc();
        }

    }

    public final void draw(Graphics g, int x, int y, int frame) {
        // Subtracting the anchor turns the requested point into the frame's top-left corner; the
        // clip is left set to the frame rectangle after return.
        x -= anchorX[frame];
        y -= anchorY[frame];
        g.setClip(x, y, widths[frame], heights[frame]);
        // Drawing the whole sheet shifted back by the frame's offset puts just that frame's pixels
        // inside the clip.
        g.drawImage(image, x - offsetX[frame], y - offsetY[frame], 0);
    }

    public final int frameAt(int timer, int anim) {
        if (timer == 0) {
            timer = 1;
        }

        // Each frame shows for delay timer units, first to last: a looping animation starts over
        // past its span, any other holds its last frame.
        if (animLoops[anim]) {
            timer %= animSpan[anim];
        } else if (timer >= animSpan[anim]) {
            timer = animSpan[anim] - 1;
        }

        return frameIndices[animStart[anim] + timer / animDelay[anim]];
    }
}
