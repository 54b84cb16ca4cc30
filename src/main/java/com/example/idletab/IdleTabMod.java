/*
 * Mod entry point: on construction it prints a startup line, loads the AFK config, then restores
 * saved per-player languages.
 */
package com.example.idletab;

import net.minecraftforge.fml.common.Mod;

@Mod(IdleTabMod.MODID)
public class IdleTabMod {
    public static final String MODID = "idletab";

    public IdleTabMod() {
        System.out.println("[AFK Status] initialized successfully.");
        AFKManager.loadConfig();
        // load saved per-player languages
        AFKManager.loadSavedPlayerLanguages();
    }
}
