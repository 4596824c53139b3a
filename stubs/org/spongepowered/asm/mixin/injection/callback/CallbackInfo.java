// Stand-in for Mixin's CallbackInfo: what an @Inject handler is given.
package org.spongepowered.asm.mixin.injection.callback;

/**
 * Empty; Mixin's CallbackInfo offers cancel().
 */
public class CallbackInfo {
}
