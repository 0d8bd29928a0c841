/*
 * Bootstraps the plugin: onEnable builds every service in a fixed order, starts the timed ones,
 * registers the listeners, the hive command and an optional PlaceholderAPI expansion, and other
 * classes reach the services through the accessors below. The order matters because services are
 * handed this plugin and read earlier ones through it; ApiaryService.load, for instance, calls
 * plugin.storage(). If storage cannot be created, the plugin disables itself before anything after
 * step 5 is built, which is why onDisable checks every service for null. reloadAll refreshes
 * configuration-driven state in place without rebuilding the services.
 */
package com.sysadex.hiveworks;

import com.sysadex.hiveworks.apiary.ApiaryService;
import com.sysadex.hiveworks.atlas.AtlasRewardRegistry;
import com.sysadex.hiveworks.atlas.AtlasService;
import com.sysadex.hiveworks.bee.BeeItem;
import com.sysadex.hiveworks.bee.SpeciesRegistry;
import com.sysadex.hiveworks.boss.QueenBossService;
import com.sysadex.hiveworks.command.HiveCommand;
import com.sysadex.hiveworks.config.ConfigManager;
import com.sysadex.hiveworks.config.Messages;
import com.sysadex.hiveworks.craft.RecipeRegistrar;
import com.sysadex.hiveworks.guard.GuardService;
import com.sysadex.hiveworks.guard.GuardTargetListener;
import com.sysadex.hiveworks.gui.GuiListener;
import com.sysadex.hiveworks.hive.FrameRegistry;
import com.sysadex.hiveworks.hive.HiveListener;
import com.sysadex.hiveworks.hive.HiveManager;
import com.sysadex.hiveworks.hive.HiveTicker;
import com.sysadex.hiveworks.integration.HiveWorksPlaceholders;
import com.sysadex.hiveworks.item.FrameItem;
import com.sysadex.hiveworks.item.ItemFactory;
import com.sysadex.hiveworks.item.MeadItem;
import com.sysadex.hiveworks.item.NetItem;
import com.sysadex.hiveworks.item.PdcKeys;
import com.sysadex.hiveworks.item.ProductItem;
import com.sysadex.hiveworks.item.QueenItem;
import com.sysadex.hiveworks.item.SmokerItem;
import com.sysadex.hiveworks.product.MeadListener;
import com.sysadex.hiveworks.product.ProductRegistry;
import com.sysadex.hiveworks.raid.HiveRaidService;
import com.sysadex.hiveworks.resourcepack.PackServer;
import com.sysadex.hiveworks.resourcepack.ResourcePackListener;
import com.sysadex.hiveworks.storage.Storage;
import com.sysadex.hiveworks.storage.StorageFactory;
import com.sysadex.hiveworks.util.SchedulerAdapter;
import com.sysadex.hiveworks.util.Version;
import com.sysadex.hiveworks.visual.HiveDisplayService;
import com.sysadex.hiveworks.world.WildBeeListener;
import com.sysadex.hiveworks.world.WildSwarmSpawner;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * HiveWorks — plugin bootstrap class.
 *
 * <p>Every service is constructed here in dependency order and exposed through the accessors below.
 */
public final class HiveWorksPlugin extends JavaPlugin {

    // --- Services (constructed in onEnable). ---
    private SchedulerAdapter schedulers;
    /**
     * Assigned only in onEnable; storage and every field built after it stay null when storage
     * creation fails, because onEnable returns at that point.
     */
    private ConfigManager configManager;
    private Messages messages;
    private FrameRegistry frameRegistry;
    private ProductRegistry productRegistry;
    private SpeciesRegistry speciesRegistry;
    private ItemFactory itemFactory;
    private BeeItem beeItem;
    private FrameItem frameItem;
    private NetItem netItem;
    private SmokerItem smokerItem;
    private MeadItem meadItem;
    private QueenItem queenItem;
    private ProductItem productItem;
    private AtlasService atlas;
    private AtlasRewardRegistry atlasRewards;
    private RecipeRegistrar recipeRegistrar;
    private WildSwarmSpawner wildSwarmSpawner;
    private PackServer packServer;
    private HiveDisplayService displays;
    private GuardService guardService;
    private HiveRaidService raidService;
    private QueenBossService queenBoss;
    private ApiaryService apiaries;
    private Storage storage;
    private HiveManager hiveManager;
    private HiveTicker ticker;

    @Override
    public void onEnable() {
        // 1) Scheduler facade and item keys.
        this.schedulers = new SchedulerAdapter(this);
        // Runs before config and before any item class is constructed, so everything built later
        // finds the keys already initialised.
        PdcKeys.init(this);

        // 2) Config + i18n.
        saveDefaultConfig();
        // saveDefaultConfig just above writes the bundled config.yml only when no file exists yet,
        // so ConfigManager reads a real file even on first start and existing edits are kept.
        this.configManager = new ConfigManager(this);
        this.messages = new Messages(this);

        // 3) Content registries: honey frames and hive products.
        this.frameRegistry = new FrameRegistry(this);
        this.productRegistry = new ProductRegistry(this);

        // 4) Custom items and the species registry.
        this.itemFactory = new ItemFactory(this);
        this.beeItem = new BeeItem();
        this.frameItem = new FrameItem();
        this.netItem = new NetItem();
        this.smokerItem = new SmokerItem();
        this.meadItem = new MeadItem();
        this.queenItem = new QueenItem();
        this.productItem = new ProductItem();
        this.speciesRegistry = new SpeciesRegistry(this);

        // 5) Storage and the gameplay services.
        try {
            // StorageFactory is handed the already loaded configManager, which is why config comes
            // in step 2; any exception here aborts the enable.
            this.storage = StorageFactory.create(this, configManager);
        } catch (Exception e) {
            getLogger().severe("Storage initialization failed: " + e.getMessage());
            // disablePlugin makes Bukkit call onDisable right away while most service fields are
            // still null; the return then stops the rest of onEnable.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        this.hiveManager = new HiveManager(this);
        // Hives are loaded before apiaries exist, so apiary membership queries, which read
        // plugin.hives().all(), see every stored hive.
        this.hiveManager.load();
        this.apiaries = new ApiaryService(this);
        // Reads the saved apiaries from storage and clears the membership caches.
        this.apiaries.load();
        this.atlasRewards = new AtlasRewardRegistry(this);
        this.atlas = new AtlasService(this);
        this.recipeRegistrar = new RecipeRegistrar(this);
        // Recipes added here are removed again by unregisterAll in onDisable.
        this.recipeRegistrar.registerAll();

        // 6) Hive displays, ticker, wild swarms and the resource-pack server.
        this.displays = new HiveDisplayService(this);
        this.ticker = new HiveTicker(this);
        this.ticker.start();
        this.wildSwarmSpawner = new WildSwarmSpawner(this);
        this.wildSwarmSpawner.start();
        this.packServer = new PackServer(this, configManager);
        this.packServer.start();

        // 7) Defence systems: guards, raids and the queen boss.
        this.guardService = new GuardService(this);
        this.guardService.start();
        this.raidService = new HiveRaidService(this);
        this.raidService.start();
        this.queenBoss = new QueenBossService(this);
        this.queenBoss.start();

        // 8) Event listeners.
        getServer().getPluginManager().registerEvents(new HiveListener(this), this);
        getServer().getPluginManager().registerEvents(new GuiListener(this), this);
        getServer().getPluginManager().registerEvents(new WildBeeListener(this), this);
        getServer().getPluginManager().registerEvents(new GuardTargetListener(this), this);
        getServer().getPluginManager().registerEvents(new ResourcePackListener(this), this);
        getServer().getPluginManager().registerEvents(new MeadListener(this), this);
        // The queen boss service is itself the listener, so the same instance started above
        // receives the events.
        getServer().getPluginManager().registerEvents(this.queenBoss, this);

        // 9) Command; the executor also serves as tab-completer.
        HiveCommand hiveCommand = new HiveCommand(this);
        PluginCommand command = getCommand("hive");
        // getCommand returns null when plugin.yml declares no "hive" command; the plugin then runs
        // without it instead of failing.
        if (command != null) {
            command.setExecutor(hiveCommand);
            command.setTabCompleter(hiveCommand);
        }

        // 10) Optional PlaceholderAPI integration.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            try {
                new HiveWorksPlaceholders(this).register();
                getLogger().info("PlaceholderAPI expansion registered.");
            } catch (Throwable t) {
                getLogger().warning("PlaceholderAPI expansion failed: " + t.getMessage());
            }
        }

        // Logs the version, whether Folia's regionised scheduling or Paper's main thread is in
        // use, and the loaded species and hive counts.
        getLogger().info("HiveWorks " + getPluginMeta().getVersion() + " enabled on "
                + (Version.isFolia() ? "Folia (regionised)" : "Paper (main thread)")
                + ": " + speciesRegistry.all().size() + " species, "
                + hiveManager.all().size() + " hives.");
    }

    @Override
    public void onDisable() {
        // Services with running work stop first, then recipes are removed, hives saved, tasks
        // cancelled and storage closed; each step goes through safely, so one failure never skips
        // the later steps, including the final save and close.
        safely("stop queen boss", () -> { if (queenBoss != null) queenBoss.stop(); });
        safely("stop raids", () -> { if (raidService != null) raidService.stop(); });
        safely("stop guards", () -> { if (guardService != null) guardService.stop(); });
        safely("remove displays", () -> { if (displays != null) displays.removeAll(); });
        safely("stop pack server", () -> { if (packServer != null) packServer.stop(); });
        safely("stop wild swarms", () -> { if (wildSwarmSpawner != null) wildSwarmSpawner.stop(); });
        safely("stop ticker", () -> { if (ticker != null) ticker.stop(); });
        safely("unregister recipes", () -> { if (recipeRegistrar != null) recipeRegistrar.unregisterAll(); });
        // Hives are saved before tasks are cancelled and storage is closed.
        safely("save hives", () -> { if (hiveManager != null) hiveManager.saveAll(); });
        safely("cancel tasks", () -> { if (schedulers != null) schedulers.cancelTasks(); });
        safely("close storage", () -> { if (storage != null) storage.close(); });
    }

    /**
     * Runs one shutdown step and logs any Throwable with its label instead of rethrowing, so
     * onDisable always reaches its next step.
     */
    private void safely(String what, Runnable action) {
        try {
            action.run();
        } catch (Throwable t) {
            getLogger().warning("Shutdown step failed (" + what + "): " + t);
        }
    }

    /** Reloads config, messages and registries, then restarts the pack server, guards and raids. */
    public void reloadAll() {
        // Config is reloaded first because later steps, such as the custom hive model check, read
        // the new values.
        configManager.reload();
        messages.reload();
        frameRegistry.reload();
        productRegistry.reload();
        speciesRegistry.reload();
        atlasRewards.reload();
        // Apiary membership is cached, and the reloaded radius and minimum hives change it.
        apiaries.invalidate();
        if (packServer != null) {
            packServer.stop();
            packServer.start();
        }
        // When the reloaded config has the custom hive model off, all current displays are
        // removed; nothing in this method recreates them.
        if (displays != null && !configManager.customHiveModel()) displays.removeAll();
        if (guardService != null) {
            // Guards and raids, like the pack server, are restarted by stop followed by start
            // rather than reloaded in place.
            guardService.stop();
            guardService.start();
        }
        if (raidService != null) {
            raidService.stop();
            raidService.start();
        }
    }

    // ---------- service accessors ----------

    public ConfigManager configManager() { return configManager; }
    /**
     * Each accessor returns the field as is, so after a storage failure it returns null for
     * storage and every service built after it.
     */
    public SchedulerAdapter schedulers() { return schedulers; }
    public Messages messages() { return messages; }
    public FrameRegistry frames() { return frameRegistry; }
    public ProductRegistry products() { return productRegistry; }
    public SpeciesRegistry speciesRegistry() { return speciesRegistry; }
    public ItemFactory itemFactory() { return itemFactory; }
    public BeeItem beeItem() { return beeItem; }
    public FrameItem frameItem() { return frameItem; }
    public NetItem netItem() { return netItem; }
    public SmokerItem smokerItem() { return smokerItem; }
    public MeadItem meadItem() { return meadItem; }
    public QueenItem queenItem() { return queenItem; }
    public ProductItem productItem() { return productItem; }
    public AtlasService atlas() { return atlas; }
    public AtlasRewardRegistry atlasRewards() { return atlasRewards; }
    public PackServer packServer() { return packServer; }
    public HiveDisplayService displays() { return displays; }
    public GuardService guardService() { return guardService; }
    public HiveRaidService raids() { return raidService; }
    public QueenBossService queenBoss() { return queenBoss; }
    public ApiaryService apiaries() { return apiaries; }
    public Storage storage() { return storage; }
    public HiveManager hives() { return hiveManager; }
}
