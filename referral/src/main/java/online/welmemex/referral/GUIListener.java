/*
 * Cancels every inventory click a player makes while the referral menu is the open view, so its
 * items can't be taken or moved.
 */
package online.welmemex.referral;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

public final class GUIListener implements Listener {

    private final Main plugin;
    private final MenuManager menu;
    private final StorageManager storage;

    public GUIListener(Main plugin, MenuManager menu, StorageManager storage) {
        this.plugin = plugin;
        this.menu = menu;
        this.storage = storage;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Clicks by non-player entities are ignored.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!menu.isMenu(event.getView())) return;
        // Cancelling comes before the slot check, so clicks in the player's own inventory below
        // the menu (raw slots 27 and up) are also blocked.
        event.setCancelled(true);
        int raw = event.getRawSlot();
        if (raw < 0 || raw > 26) return;
        // No per-slot actions; clicks in the menu are only cancelled.
    }
}
