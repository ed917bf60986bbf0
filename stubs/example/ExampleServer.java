// Stand-in for the Minecraft server with Forge: loads the mod as Forge does, then runs a flat world for one player's typed lines.
package example;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.talhanation.recruits.RecruitEvent;
import com.talhanation.recruits.config.RecruitsServerConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.welrelix.immersiveaircraftscompat.AttackMissionManager;
import com.welrelix.immersiveaircraftscompat.CompatEvents;

import immersive_aircraft.entity.AirplaneEntity;
import immersive_aircraft.entity.EngineVehicle;
import immersive_aircraft.entity.QuadrocopterEntity;
import immersive_aircraft.entity.weapon.BombBay;
import immersive_aircraft.entity.weapon.RotaryCannon;
import immersive_aircraft.entity.weapon.Weapon;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;

public final class ExampleServer {
    private static final Map<String, Supplier<Weapon>> WEAPONS = Map.of(
            "gun", Weapon::new, "rotary_cannon", RotaryCannon::new, "bomb_bay", BombBay::new);
    private static final DecimalFormat TWO_PLACES = new DecimalFormat("0.00");
    private static boolean modLoaded;

    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    public final ServerLevel level = new ServerLevel();
    public final ServerPlayer player = new ServerPlayer(level, 4);

    private ExampleServer() {
        player.setPos(0.0D, 64.0D, 0.0D);
        level.addFreshEntity(player);
    }

    // Loads the mod once, then starts a server: its commands, the start event, a flat world with one player
    public static ExampleServer start() throws Exception {
        if (!modLoaded) {
            loadMod();
            modLoaded = true;
        }
        ExampleServer server = new ExampleServer();
        // Only these two server events are posted; the about-to-start and starting events a Forge
        // server also sends never fire.
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.dispatcher));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent());
        System.out.println("Server started. Recruits mount whitelist: " + RecruitsServerConfig.MountWhiteList.get());
        return server;
    }

    // As Forge does: the mod id from mods.toml, then the classes that carry the annotations for it
    private static void loadMod() throws Exception {
        String modId;
        try (InputStream toml = ExampleServer.class.getResourceAsStream("/META-INF/mods.toml")) {
            Matcher matcher = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(new String(toml.readAllBytes(), StandardCharsets.UTF_8));
            // Reads only the first modId in the file, though mods.toml may declare several mods.
            matcher.find();
            modId = matcher.group(1);
        }
        List<Class<?>> classes = scanClasses();
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) {
                type.getConstructor().newInstance();
                System.out.println("Loaded mod " + modId + " (" + type.getSimpleName() + "), configs registered: " + ModLoadingContext.get().getConfigs().keySet());
            }
        }
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            // Subscribers on the mod bus are skipped and the annotation's side filter is ignored;
            // Forge registers mod-bus classes on the mod's own event bus and honours the side.
            if (subscriber != null && subscriber.modid().equals(modId) && subscriber.bus() == Mod.EventBusSubscriber.Bus.FORGE) {
                MinecraftForge.EVENT_BUS.register(type);
                System.out.println("Registered event subscriber " + type.getSimpleName());
            }
        }
    }

    private static List<Class<?>> scanClasses() throws Exception {
        Path root = Path.of(ExampleServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).sorted().toList()) {
                String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, ExampleServer.class.getClassLoader()));
            }
        }
        return classes;
    }

    public static void main(String[] args) throws Exception {
        ExampleServer server = start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                server.handle(line.trim());
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                System.out.println("Error: " + (e instanceof NumberFormatException ? "bad number, " : "") + e.getMessage());
            }
            for (Component message : server.player.getMessages()) {
                System.out.println("[Chat] " + message.getString());
            }
            server.player.getMessages().clear();
        }
    }

    private void handle(String line) {
        if (line.startsWith("/")) {
            runCommand(line.substring(1), new CommandSourceStack(player));
            return;
        }
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "console" -> runCommand(line.substring("console".length()), new CommandSourceStack());
            case "aircraft" -> spawnAircraft(words);
            case "zombie" -> {
                Mob zombie = new Mob(level, 0.6F, 1.95F) {
                };
                spawn(zombie, words, 1);
                System.out.println("Spawned zombie #" + zombie.m_19879_());
            }
            case "block" -> {
                Vec3 from = point(words, 1);
                Vec3 to = point(words, 4);
                int count = 0;
                for (int x = (int) Math.min(from.f_82479_, to.f_82479_); x <= Math.max(from.f_82479_, to.f_82479_); x++) {
                    for (int y = (int) Math.min(from.f_82480_, to.f_82480_); y <= Math.max(from.f_82480_, to.f_82480_); y++) {
                        for (int z = (int) Math.min(from.f_82481_, to.f_82481_); z <= Math.max(from.f_82481_, to.f_82481_); z++) {
                            level.setBlock(new BlockPos(x, y, z));
                            count++;
                        }
                    }
                }
                System.out.println("Placed " + count + " blocks.");
            }
            case "look" -> {
                Vec3 toPoint = point(words, 1).m_82546_(player.m_146892_());
                player.m_146922_((float) Math.toDegrees(Math.atan2(-toPoint.f_82479_, toPoint.f_82481_)));
                player.m_146926_((float) -Math.toDegrees(Math.atan2(toPoint.f_82480_, Math.hypot(toPoint.f_82479_, toPoint.f_82481_))));
                System.out.printf("Looking at %s (yaw %.1f, pitch %.1f).%n", point(words, 1), player.m_146908_(), player.m_146909_());
            }
            case "order" -> order(recruit(words[1]), words);
            case "promote" -> {
                int profession = integer(words[2]);
                boolean canceled = MinecraftForge.EVENT_BUS.post(new RecruitEvent.Promoted(recruit(words[1]), profession, player));
                System.out.println("Promotion to profession " + profession + (canceled ? " canceled." : " goes ahead."));
            }
            case "attack" -> {
                // Only records the target: no damage is dealt and none of the attack or hurt
                // events a real hit posts are sent.
                player.setLastHurtMob(living(words[1]));
                System.out.println("You hit #" + words[1] + ".");
            }
            case "kill" -> {
                living(words[1]).kill();
                System.out.println("#" + words[1] + " died.");
            }
            case "tick" -> {
                // Time advances only through this verb, never on its own as on a running server.
                int ticks = words.length > 1 ? integer(words[1]) : 1;
                for (int i = 0; i < ticks; i++) {
                    level.tick();
                }
                System.out.println("Ran " + ticks + " ticks (game time " + level.m_46467_() + ").");
            }
            case "status" -> level.getAllEntities().forEach(entity -> System.out.println(status(entity)));
            default -> throw new IllegalArgumentException("unknown verb '" + words[0] + "'");
        }
    }

    private void runCommand(String command, CommandSourceStack source) {
        try {
            System.out.println("Command returned " + dispatcher.execute(command, source) + ".");
        } catch (CommandSyntaxException e) {
            System.out.println("Syntax error: " + e.getMessage());
        }
    }

    private void spawnAircraft(String[] words) {
        EngineVehicle aircraft = switch (words[1]) {
            case "biplane" -> new AirplaneEntity(level);
            case "quadrocopter" -> new QuadrocopterEntity(level);
            default -> throw new IllegalArgumentException("unknown aircraft '" + words[1] + "'");
        };
        List<Weapon> weapons = new ArrayList<>();
        for (int i = 5; i < words.length; i++) {
            Supplier<Weapon> weapon = WEAPONS.get(words[i]);
            if (weapon == null) {
                throw new IllegalArgumentException("unknown weapon '" + words[i] + "'");
            }
            weapons.add(weapon.get());
        }
        piloted(aircraft, player, point(words, 2), weapons);
        System.out.println("Spawned " + words[1] + " #" + aircraft.m_19879_() + " with recruit pilot #" + aircraft.m_20197_().get(0).m_19879_() + ".");
    }

    // Places a fuelled aircraft, one weapon a slot, in its level, with a recruit of the owner seated as its pilot
    public static <T extends EngineVehicle> T piloted(T aircraft, Player owner, Vec3 at, List<Weapon> weapons) {
        for (int slot = 0; slot < weapons.size(); slot++) {
            aircraft.getWeapons().put(slot, List.of(weapons.get(slot)));
        }
        aircraft.setFuelled(true);
        aircraft.setPos(at.f_82479_, at.f_82480_, at.f_82481_);
        Level world = aircraft.m_9236_();
        world.addFreshEntity(aircraft);
        AbstractRecruitEntity pilot = new AbstractRecruitEntity(world) {
        };
        pilot.setOwner(owner);
        world.addFreshEntity(pilot);
        pilot.startRiding(aircraft);
        return aircraft;
    }

    private void spawn(Entity entity, String[] words, int first) {
        Vec3 at = point(words, first);
        entity.setPos(at.f_82479_, at.f_82480_, at.f_82481_);
        level.addFreshEntity(entity);
    }

    private static void order(AbstractRecruitEntity recruit, String[] words) {
        int followState = switch (words[2]) {
            case "wander", "move" -> 0;
            case "follow" -> 1;
            case "hold" -> 2;
            default -> throw new IllegalArgumentException("unknown order '" + words[2] + "'");
        };
        recruit.setFollowState(followState);
        recruit.setShouldFollow(followState == 1);
        recruit.setShouldHoldPos(followState == 2);
        recruit.setHoldPos(recruit.m_20182_());
        recruit.setShouldMovePos(words[2].equals("move"));
        if (words[2].equals("move")) {
            Vec3 target = point(words, 3);
            recruit.setMovePos(BlockPos.m_274561_(target.f_82479_, target.f_82480_, target.f_82481_));
        }
        System.out.println("Recruit #" + recruit.m_19879_() + " ordered to " + words[2] + ".");
    }

    private static String status(Entity entity) {
        StringBuilder line = new StringBuilder("#" + entity.m_19879_() + " " + kind(entity) + " at " + entity.m_20182_());
        if (entity instanceof EngineVehicle aircraft) {
            line.append(String.format(" %s, engine target %.2f power %.2f, inputs %s", aircraft.m_20096_() ? "on the ground" : "in the air",
                    aircraft.getEngineTarget(), aircraft.getEnginePower(), aircraft.getInputs().toString(TWO_PLACES)));
            aircraft.getWeapons().forEach((slot, weapons) -> weapons.forEach(weapon -> line.append(", ")
                    .append(weapon instanceof RotaryCannon ? "rotary_cannon" : weapon instanceof BombBay ? "bomb_bay" : "gun")
                    .append(" shots ").append(weapon.getShots())
                    .append(weapon.getShots() > 0 ? " last aimed " + weapon.getLastDirection().toString(TWO_PLACES) : "")));
        }
        if (entity instanceof AbstractRecruitEntity recruit) {
            line.append(", pilot tag ").append(recruit.getPersistentData().m_128471_(CompatEvents.PILOT_TAG) ? "yes" : "no")
                    .append(", attack mission ").append(AttackMissionManager.hasMission(recruit) ? "yes" : "no");
        }
        return line.toString();
    }

    private static String kind(Entity entity) {
        if (entity instanceof AirplaneEntity) {
            return "biplane";
        }
        if (entity instanceof QuadrocopterEntity) {
            return "quadrocopter";
        }
        if (entity instanceof AbstractRecruitEntity) {
            return "recruit";
        }
        return entity instanceof ServerPlayer ? "player" : "zombie";
    }

    private AbstractRecruitEntity recruit(String id) {
        if (level.getEntity(integer(id)) instanceof AbstractRecruitEntity recruit) {
            return recruit;
        }
        throw new IllegalArgumentException("#" + id + " is no recruit");
    }

    private LivingEntity living(String id) {
        if (level.getEntity(integer(id)) instanceof LivingEntity living) {
            return living;
        }
        throw new IllegalArgumentException("#" + id + " is no living entity");
    }

    private static Vec3 point(String[] words, int first) {
        return new Vec3(Double.parseDouble(words[first]), Double.parseDouble(words[first + 1]), Double.parseDouble(words[first + 2]));
    }

    private static int integer(String word) {
        return Integer.parseInt(word);
    }
}
