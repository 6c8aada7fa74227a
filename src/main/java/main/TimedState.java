/*
 * Holds one timed status effect on a `Combatant`, plus static helpers that load images and can
 * swap a PNG's palette. For an effect, `apply` creates its sprite and changes the owner's stats.
 * `update` then counts down the remaining time and, for type 3, deals periodic damage. When the
 * time runs out or the owner has died, `remove` undoes the stat change and disposes of the effect.
 * `apply` must come before `update`, `remove` or `refresh`, since all of them use the effect
 * sprite.
 */
package main;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TimedState {
    byte type;
    Combatant owner;
    int remaining;
    int duration;
    int elapsed;
    int limit;
    int param;
    int extra;

    public TimedState() {
    }
    ShadowSprite effect;

    /**
     * Copies a block of pixels and turns pure white (0xFFFFFFFF) and opaque black (0xFF000000)
     * into fully transparent 0, so both act as see-through backgrounds.
     */
    public static int[] getRegion(Image img, int ignored, int scanLength, int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, scanLength, x, y, w, h);
        for (int i = 0; i < rgb.length; i++) {
            if (rgb[i] == -1 || rgb[i] == -16777216) {
                rgb[i] = 0;
            }
        }
        return rgb;
    }

    public static void drawRegion(Graphics g, Image img, int w, int h, int transform, int x, int y, int anchor) {
        g.drawRegion(img, 0, 0, w, h, transform, x, y, anchor);
    }

    /**
     * `pos` 0 loads the file directly; -1 loads its bytes unchanged; any other value applies
     * palette `pos` from the matching ".table" file. Every failure returns null.
     */
    public static Image loadImage(String path, int pos) {
        Image img;
        if (pos == 0) {
            try {
                return Image.createImage(path);
            } catch (IOException ex) {
                return null;
            }
        }
        String basePath = path;
        int index;
        if ((index = path.indexOf(".png")) < 0) {
            path = path + ".png";
        } else {
            basePath = basePath.substring(0, index);
        }
        String pathTable = basePath + ".table";
        byte[] dataImg = readResource(path);
        if (pos == -1) {
            try {
                return Image.createImage(dataImg, 0, dataImg.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        try {
            byte[] dataTable = readResource(pathTable);
            img = patchImage(dataImg, dataTable, pos);
        } catch (Exception e) {
            return null;
        }
        return img;
    }

    // Overwrites the PNG's PLTE chunk data with palette number pos from the table.
    private static Image patchImage(byte[] dataImg, byte[] dataTable, int pos) {
        int n;
        // The table's first byte is the number of palettes, and each palette is n bytes long,
        // starting after that byte. For example, a 97-byte table with first byte 3 gives n = 32,
        // and pos 2 starts at byte 65.
        int n2 = (n = (dataTable.length - 1) / dataTable[0]) * pos + 1;
        int index = -1;
        for (int j = 0; j < dataImg.length; j++) {
            if (dataImg[j] == 80 && dataImg[j + 1] == 76 && dataImg[j + 2] == 84 && dataImg[j + 3] == 69) {
                // The copy starts just after the four chunk-type bytes, at the first palette byte.
                index = j + 4;
                break;
            }
        }
        for (int j2 = 0; j2 < n; j2++) {
            dataImg[index + j2] = dataTable[n2 + j2];
        }
        Image img = Image.createImage(dataImg, 0, dataImg.length);
        return img;
    }

    private static byte[] readResource(String path) {
        DataInputStream is = null;
        byte[] res = null;
        try {
            is = new DataInputStream(path.getClass().getResourceAsStream(path));
            // Sizes the buffer from `available()` and fills it with one `read` call; any failure
            // gives null, which the callers' catch blocks turn into a null image.
            res = new byte[is.available()];
            is.read(res);
            is.close();
        } catch (Exception ex) {
            return null;
        }
        return res;
    }

    /**
     * The starting time is also kept in `duration`, so the full length stays known while
     * `remaining` counts down.
     */
    public TimedState(Combatant op, byte t, int time, int interval, int p) {
        type = 0;
        remaining = 0;
        duration = 0;
        elapsed = 0;
        owner = op;
        type = t;
        remaining = time;
        limit = interval;
        param = p;
        duration = remaining;
    }

    public TimedState(TimedState e) {
        type = 0;
        remaining = 0;
        duration = 0;
        elapsed = 0;
        owner = e.owner;
        type = e.type;
        remaining = e.remaining;
        limit = e.limit;
        param = e.param;
        duration = remaining;
        extra = e.extra;
    }

    /**
     * Replaces the settings with those of another effect of the same kind, restarting its time. It
     * leaves `elapsed` and the current sprite as they are.
     */
    public final void merge(TimedState e) {
        owner = e.owner;
        type = e.type;
        remaining = e.remaining;
        limit = e.limit;
        param = e.param;
        duration = remaining;
        extra = e.extra;
    }

    /**
     * Returns true once the effect has ended and undone its change, so the caller can drop it. For
     * type 3, `param` damage hits the owner every `limit` ms; for example, a limit of 1000 and a
     * param of 5 deal 5 per second. It also ends early when the owner has 0 health and is in death
     * state 10.
     */
    public final boolean update(int delta) {
        remaining -= delta;
        switch (type) {
            case 3: {
                elapsed += delta;
                if (elapsed >= limit) {
                    owner.takeDamage((byte) 1, param, owner);
                    elapsed = 0;
                    break;
                }
                break;
            }
        }
        if (remaining <= 0 || (owner.getHealth() <= 0L && owner.getState() == 10)) {
            remaining = 0;
            remove();
            return true;
        }
        return false;
    }

    public final void think(int param) {
        extra = param;
    }

    public final byte getType() {
        return type;
    }

    public final int reset() {
        return remaining;
    }

    public final int onReady() {
        return duration;
    }

    public final void setOwner(Combatant g) {
        owner = g;
    }

    public final void dispose() {
        owner = null;
        if (effect != null) {
            effect.dispose();
            effect = null;
        }
    }

    /**
     * Creates the visual and applies the stat change; remove reverses the same three types,
     * so the two switches must stay matched.
     */
    final void apply() {
        effect = new ShadowSprite(owner, true, true);
        effect.setSheet(Effects.acquire((byte) 2, (byte) 0));
        effect.setLayer(owner.getLayer());
        effect.activate(type);
        switch (type) {
            case 0: {
                owner.setBonusRange(param);
                break;
            }
            case 1: {
                owner.boostAttack(param);
                break;
            }
            case 6: {
                owner.reduceAttack(param);
                break;
            }
        }
    }

    final void remove() {
        switch (type) {
            case 0: {
                owner.restoreBonusRange();
                break;
            }
            case 1: {
                owner.restoreAttack();
                break;
            }
            case 6: {
                owner.resetAttack();
                break;
            }
        }
        // effect must exist here, so apply has to have run before expiry.
        effect.deactivate();
        dispose();
    }

    /**
     * Rebinds the existing sprite to the owner and adds it to the owner's current layer again, for
     * example after the owner changes layer.
     */
    public final void refresh() {
        effect.setSheet(Effects.acquire((byte) 2, (byte) 0));
        effect.owner = owner;
        effect.setLayer(owner.getLayer());
        owner.getLayer().addSprite(effect);
    }
}
