/*
 * Sprite on layer 10 for a combatant; setFrame plays animation baseY plus ten per key, looping
 * except for keys 1 and 3.
 */
package main;

public final class SelectorWidget extends ShadowSprite {
   int baseY;
   public SelectorWidget(Combatant owner) {
      super(owner, false, true);
      setLayer((byte) 10);
   }
   public final void setFrame(byte key) {
      kind = key;
      boolean loop = kind != 1 && kind != 3;
      play(baseY + kind * 10, loop);
   }
   public final boolean tick(int dt) {
      return super.update(dt);
   }
}
