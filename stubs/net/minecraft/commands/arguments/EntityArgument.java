// Stand-in for Minecraft's EntityArgument (player form): a player name or @s/@p/@r, resolved among the server's players.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Comparator;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_ENTITY = new SimpleCommandExceptionType(new LiteralMessage("Only one entity is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType ERROR_INVALID_NAME = new SimpleCommandExceptionType(new LiteralMessage("Invalid name or UUID"));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_SELECTOR = new DynamicCommandExceptionType(type -> new LiteralMessage("Unknown selector type '" + type + "'"));

    /** A typed player name, or a selector kind ('s', 'p', 'r'). */
    public record Selector(String name, char kind) {
    }

    private EntityArgument() {
    }

    /** player */
    public static EntityArgument m_91466_() { return new EntityArgument(); }

    /** getPlayer */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        Selector selector = context.getArgument(name, Selector.class);
        CommandSourceStack source = context.getSource();
        List<ServerPlayer> players = source.m_81377_().m_6846_().m_11314_();
        // No permission check is made for selectors here, while the game requires permission level
        // 2 to use them.
        ServerPlayer found = switch (selector.kind()) {
            case 's' -> source.m_230896_();
            case 'p' -> players.stream().filter(p -> p.m_9236_() == source.m_81372_())
                    .min(Comparator.comparingDouble(p -> p.m_20182_().m_82557_(source.m_81371_()))).orElse(null);
            case 'r' -> players.isEmpty() ? null : players.get(source.m_81372_().f_46441_.m_188503_(players.size()));
            default -> source.m_81377_().m_6846_().m_11255_(selector.name());
        };
        if (found == null) throw NO_PLAYERS_FOUND.create();
        return found;
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Only a bare @s, @p or @r is read here; the game also takes selector arguments in
        // brackets.
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            if (kind == 'a' || kind == 'e') {
                reader.setCursor(start);
                throw ERROR_NOT_SINGLE_ENTITY.createWithContext(reader);
            }
            if (kind != 's' && kind != 'p' && kind != 'r') {
                reader.setCursor(start);
                throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader, "@" + kind);
            }
            return new Selector(null, kind);
        }
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        // A UUID, longer than 16 characters, fails here as an invalid name, where the game accepts
        // it.
        String name = reader.getString().substring(start, reader.getCursor());
        if (name.isEmpty() || name.length() > 16) {
            reader.setCursor(start);
            throw ERROR_INVALID_NAME.createWithContext(reader);
        }
        return new Selector(name, ' ');
    }
}
