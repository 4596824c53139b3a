/*
 * Registers the mod's server commands when Forge fires RegisterCommandsEvent. It calls each
 * command class's static factory to get a builder, extends the director tree with three extra
 * branches, and passes everything to AlexCommandRegistration.registerAll together. Two camera and
 * photo debug commands go straight to the dispatcher, and only when ExposureIntegrationCompat
 * reports that its hooks can be used.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.integration.ExposureIntegrationCompat;
import com.example.alexhorror.sign.SignCommands;
import com.example.alexhorror.skyteleport.SkyTeleportCommands;
import com.example.alexhorror.voice.VoiceCommands;

import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * With only a modid, the subscriber sits on Forge's main event bus, where RegisterCommandsEvent is
 * posted; the handler must be static because the class is never instantiated.
 */
@Mod.EventBusSubscriber(modid = "alexhorror")
public class CommandEvents {

    /**
     * All builders are created inside the handler, so every time the event fires it gets fresh
     * builder objects rather than reused ones.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Construction order here does not match the order passed to registerAll. A new command
        // must be both built here and listed in the registerAll call, or its builder is created
        // but never registered.
        var spawn = AlexEntityCommands.spawnCommand();
        var summonHorror = AlexEntityCommands.summonHorrorCommand();
        var poppy = AlexEntityCommands.poppyCommand();
        var stalker = AlexEntityCommands.stalkerCommand();
        var testBehind = BehindYouCommands.testBehindCommand();
        var testRightBehind = BehindYouCommands.testRightBehindCommand();
        var resetChance = BehindYouCommands.resetChanceCommand();
        var testLightning = PlayerScareCommands.lightningCommand();
        var testSpirits = IntegrationCommands.spiritsCommand();
        var testGhostMining = MiningCommands.ghostMiningCommand();
        var testMirroredMining = MiningCommands.mirroredMiningCommand();
        var testStripMiningTrap = MiningCommands.stripMiningTrapCommand();
        var testCrawlingTunnel = MiningCommands.crawlingTunnelCommand();
        var testVoiceEcho = VoiceCommands.testVoiceEchoCommand();
        var testDoorKnock = DoorKnockingCommands.testDoorKnockCommand();
        var resetDoorChance = DoorKnockingCommands.resetDoorChanceCommand();
        var testStaring = StaringEntityCommands.randomCommand();
        var testStaringCat = StaringEntityCommands.catCommand();
        var testStaringChicken = StaringEntityCommands.chickenCommand();
        var testTheyAreWatching = PlayerScareCommands.theyAreWatchingCommand();
        var testMassiveNull = MassiveNullCommands.command();
        var testHerobreeCow = MimicEntityCommands.herobreeCowCommand();
        var testFakePlayer = MimicEntityCommands.fakePlayerCommand();
        var testSign = SignCommands.testSignCommand();
        var clearChat = SignCommands.clearChatCommand();
        var chatInfo = SignCommands.chatInfoCommand();
        var alexLlm = SignCommands.alexLlmCommand();
        var testStalker = MimicEntityCommands.stalkerCommand();
        var testBolt = PlayerScareCommands.boltCommand();
        var testClimbBolt = ClimbTransitionBoltCommands.command();
        var testNeckSnap = PlayerScareCommands.neckSnapCommand();
        var testInvisiblePush = PlayerScareCommands.invisiblePushCommand();
        var testFootstepsBehind = PlayerScareCommands.footstepsBehindCommand();
        var testMobAlert = PlayerScareCommands.mobAlertCommand();
        var testTunnelPassBy = PlayerScareCommands.tunnelPassByCommand();
        var testWindowPeek = PlayerScareCommands.windowPeekCommand();
        var testCaveSilhouette = PlayerScareCommands.caveSilhouetteCommand();
        var testShesWatching = PlayerScareCommands.shesWatchingCommand();
        var testLogPlayer = LogPlayerSightingCommands.command();
        var testCaveCry = CaveCryingCommands.command();
        var testCaveFind = MiningCommands.caveFindCommand();
        var alexSpot = StandaloneAlexSpottingCommands.command();
        var moogCity = MoogCityCommands.command();
        // The bed, missing-favorite-item and voice branches become subcommands under the director
        // literal. They are attached before registerAll receives the builder, so they are part of
        // the tree it registers.
        var alexDirector = DirectorCommands.command()
                .then(BedOccupiedCommands.branch())
                .then(MissingFavoriteItemCommands.branch())
                .then(VoiceCommands.alexVoiceBranch());
        var skyTeleport = SkyTeleportCommands.command();
        var testLeaflessGrove = IntegrationCommands.leaflessGroveCommand();
        var testMidnightGrove = IntegrationCommands.midnightGroveCommand();
        var testStructureThrow = IntegrationCommands.structureThrowCommand();
        var testTwilightInvite = IntegrationCommands.twilightInviteCommand();
        var testAbandonedBase = WorldScareCommands.abandonedBaseCommand();
        var testHauntedGolem = WorldScareCommands.hauntedGolemCommand();
        var testAnomalyBridge = IntegrationCommands.anomalyBridgeCommand();
        var testAnomalyRunWarning = IntegrationCommands.anomalyRunWarningCommand();
        var testAnomalyTreePeek = IntegrationCommands.anomalyTreePeekCommand();
        var testAnomalyVoidStairway = IntegrationCommands.anomalyVoidStairwayCommand();
        var testFromTheCavesBillySleep = IntegrationCommands.fromTheCavesBillySleepCommand();
        var testDarkAlex = AlexEntityCommands.darkAlexCommand();
        var testAlexCompare = AlexEntityCommands.alexCompareCommand();
        var invitationTrail = InvitationTrailCommands.command();
        var lavaPit = LavaPitCommands.command();
        var catPunish = CatPunishCommands.command();
        var testStairwayPeek = MiningCommands.stairwayPeekCommand();
        var testAlexThrow = AlexEntityCommands.alexThrowCommand();
        var homeReplica = HomeReplicaCommands.command();
        var theOneWhoStayed = TheOneWhoStayedCommands.command();
        var livedInHouse = LivedInHouseCommands.command();
        var photoMemory = PhotoMemoryCommands.command();
        var deformedAlex = DeformedAlexCommands.command();
        var returnedPet = DeformedAlexCommands.returnedPetCommand();
        var humanoidDog = DeformedAlexCommands.humanoidDogCommand();
        var deathSaveReset = DeformedAlexCommands.deathSaveResetCommand();

        // The event comes first so registerAll can reach its dispatcher; the builders follow as
        // one argument list, and each must appear here to be registered.
        AlexCommandRegistration.registerAll(
                event,
                deformedAlex,
                returnedPet,
                humanoidDog,
                deathSaveReset,
                spawn,
                summonHorror,
                poppy,
                stalker,
                testBehind,
                testRightBehind,
                resetChance,
                testLightning,
                testSpirits,
                testGhostMining,
                testMirroredMining,
                testStripMiningTrap,
                testCrawlingTunnel,
                testVoiceEcho,
                testDoorKnock,
                resetDoorChance,
                testStaring,
                testStaringCat,
                testStaringChicken,
                testTheyAreWatching,
                testMassiveNull,
                testHerobreeCow,
                testFakePlayer,
                testSign,
                clearChat,
                chatInfo,
                alexLlm,
                testStalker,
                testBolt,
                testClimbBolt,
                testNeckSnap,
                testInvisiblePush,
                testFootstepsBehind,
                testMobAlert,
                testTunnelPassBy,
                testWindowPeek,
                testCaveSilhouette,
                testShesWatching,
                testLogPlayer,
                testCaveCry,
                testCaveFind,
                alexSpot,
                moogCity,
                skyTeleport,
                alexDirector,
                testLeaflessGrove,
                testMidnightGrove,
                testStructureThrow,
                testTwilightInvite,
                testAbandonedBase,
                testHauntedGolem,
                testAnomalyBridge,
                testAnomalyRunWarning,
                testAnomalyTreePeek,
                testAnomalyVoidStairway,
                testFromTheCavesBillySleep,
                testDarkAlex,
                testAlexCompare,
                invitationTrail,
                lavaPit,
                catPunish,
                testStairwayPeek,
                testAlexThrow,
                homeReplica,
                theOneWhoStayed,
                livedInHouse,
                photoMemory
        );

        // The Exposure builders are only constructed when the check passes; otherwise the two
        // commands are never created and cannot be run or tab-completed. They are registered
        // directly on the dispatcher, so whatever registerAll does with its builders does not
        // apply to them.
        if (ExposureIntegrationCompat.canUseCameraExtraDataHooks()) {
            event.getDispatcher().register(ExposureDebugCommands.cameraAlexCommand());
            event.getDispatcher().register(ExposureDebugCommands.photoAlexCommand());
        }
    }
}
