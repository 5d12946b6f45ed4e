/*
 * Builds a 27-slot chest menu: a gray pane background plus three items showing the leaderboard,
 * how to invite, and the viewer's referral counts. The counts come from storage profiles keyed by
 * StorageManager.inviterKey(name), so a player's stats follow their name rather than their account
 * UUID. The menu is recognised only by its title. GUIListener uses that to cancel clicks, and
 * refreshViewers uses it to rebuild every open menu after a referral is verified.
 */
package online.welmemex.referral;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class MenuManager {

    /**
     * Slots 12 to 14 are the centre three of the middle row in the 3x9 grid.
     */
    public static final int SLOT_LEADERBOARD = 12;
    public static final int SLOT_INFO = 13;
    public static final int SLOT_REWARDS = 14;
    /**
     * The title starts with the section-sign colour code; isMenu compares the full string, so any
     * inventory with exactly this title counts as the menu.
     */
    public static final String TITLE = "\u00A70Bring a friend";

    private final Main plugin;
    private final StorageManager storage;

    public MenuManager(Main plugin, StorageManager storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    /** Open the main referral menu for {@code player}. */
    public void open(Player player) {
        // Size 27 must match the 0 to 26 slot range checked in GUIListener.
        Inventory inv = Bukkit.createInventory(null, 27, TITLE);
        // The background is filled first so the three setItem calls below overwrite their panes.
        fillBackground(inv);

        inv.setItem(SLOT_LEADERBOARD, leaderboardItem(player));
        inv.setItem(SLOT_INFO, infoItem(player));
        inv.setItem(SLOT_REWARDS, rewardsItem(player));

        player.openInventory(inv);
    }

    // ---------------------------------------------------------------- Builders

    private void fillBackground(Inventory inv) {
        ItemStack pane = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = pane.getItemMeta();
        // A single-space name gives the panes a blank label.
        meta.setDisplayName(" ");
        pane.setItemMeta(meta);
        for (int i = 0; i < inv.getSize(); i++) {
            inv.setItem(i, pane);
        }
    }

    private ItemStack leaderboardItem(Player viewer) {
        ItemStack sign = new ItemStack(Material.OAK_SIGN);
        ItemMeta meta = sign.getItemMeta();
        meta.setDisplayName("\u00A7aLeaderboards");

        // Looked up by the name-derived key, the same key used when the viewer is recorded as an
        // inviter.
        UUID key = StorageManager.inviterKey(viewer.getName());
        StorageManager.Profile p = storage.getProfile(key);
        int rank = storage.getRank(key);
        int verified = p == null ? 0 : p.verified;
        List<String> lore = new ArrayList<>();
        // A rank of 0 means the viewer is unranked and shows "#—"; rank 3 shows "#3".
        lore.add("\u00A77Your Rank: \u00A7f#" + (rank == 0 ? "\u2014" : rank));
        lore.add("\u00A77Verified Referrals: \u00A7f" + verified);
        lore.add("");
        lore.add("\u00A77\u00A7lTop 10");
        List<StorageManager.Profile> top = storage.getTopPlayers(10);
        if (top.isEmpty()) {
            lore.add("\u00A78No data yet.");
        } else {
            // Entries are numbered from 1 in the order getTopPlayers returns them.
            int i = 1;
            for (StorageManager.Profile t : top) {
                lore.add("\u00A78" + i + ". \u00A7f" + t.username + " \u00A78- \u00A7d" + t.verified + "\u00A78 verified");
                i++;
            }
        }
        meta.setLore(lore);
        sign.setItemMeta(meta);
        return sign;
    }

    private ItemStack infoItem(Player viewer) {
        ItemStack book = new ItemStack(Material.WRITABLE_BOOK);
        ItemMeta meta = book.getItemMeta();
        meta.setDisplayName("\u00A7aBring a Friend!");

        List<String> lore = new ArrayList<>();
        lore.add("\u00A77Invite your friends to FrostCraft and");
        lore.add("\u00A77both of you get rewarded!");
        lore.add("");
        lore.add("\u00A77When a friend joins using your");
        lore.add("\u00A77personal subdomain and plays for");
        // Reads the same config key and default of 5 that ReferralTracker uses as its verification
        // threshold.
        lore.add("\u00A77at least \u00A7f" + plugin.getConfig().getInt("verify-playtime-minutes", 5) + " minutes" + "\u00A77, the referral");
        lore.add("\u00A77is verified and you earn rewards.");
        lore.add("");
        // Example: viewer Steve with domain mc.example sees Steve.mc.example; the tracker
        // lowercases the joining host and takes the part before the domain as the inviter.
        lore.add("\u00A78| \u00A7fInvite your friends using \u00A7d" + viewer.getName() + "." + plugin.getConfig().getString("domain", "mc.example"));
        meta.setLore(lore);
        book.setItemMeta(meta);
        return book;
    }

    private ItemStack rewardsItem(Player viewer) {
        ItemStack emerald = new ItemStack(Material.EMERALD);
        ItemMeta meta = emerald.getItemMeta();
        meta.setDisplayName("\u00A7aRewards");

        StorageManager.Profile p = storage.getProfile(StorageManager.inviterKey(viewer.getName()));
        int total = p == null ? 0 : p.totalReferrals;
        int verified = p == null ? 0 : p.verified;

        List<String> lore = new ArrayList<>();
        lore.add("\u00A77Total Referrals: \u00A7f" + total);
        lore.add("\u00A77Verified Referrals: \u00A7f" + verified);
        lore.add("");
        lore.add("\u00A77Rewards are given automatically");
        lore.add("\u00A77when a referral is verified.");
        meta.setLore(lore);
        emerald.setItemMeta(meta);
        return emerald;
    }

    public boolean isMenu(InventoryView view) {
        // A null view is never the menu.
        return view != null && TITLE.equals(view.getTitle());
    }

    /** Refresh all open referral menus (so leaderboard reflects new verifications). */
    public void refreshViewers() {
        for (HumanEntity h : Bukkit.getOnlinePlayers()) {
            if (h.getOpenInventory() != null && isMenu(h.getOpenInventory())) {
                if (h instanceof Player p) open(p);
            }
        }
    }
}
