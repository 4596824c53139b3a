// Stand-in for Minecraft's SignBlockEntity: a sign's front and back text.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();

    public SignBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /** setText */
    public boolean m_276956_(SignText text, boolean front) {
        if (front) frontText = text; else backText = text;
        m_6596_();
        // Always true here; the game gives false when the text is the same.
        return true;
    }

    /** The front lines as a reader sees them, with colour and glow. */
    public String shownText() {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 4; i++) lines.add(frontText.m_276945_(i, false).getString());
        while (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) lines.remove(lines.size() - 1);
        return String.join(" / ", lines) + " (" + frontText.m_276886_().name().toLowerCase() + (frontText.m_276773_() ? ", glowing)" : ")");
    }
}
