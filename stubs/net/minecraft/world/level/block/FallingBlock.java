// Stand-in for Minecraft's FallingBlock: a block that would fall (sand, gravel); nothing falls here.
package net.minecraft.world.level.block;

public class FallingBlock extends Block {
    public FallingBlock(String name) {
        super(name, true);
    }
}
