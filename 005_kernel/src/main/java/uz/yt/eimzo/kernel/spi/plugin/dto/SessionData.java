package uz.yt.eimzo.kernel.spi.plugin.dto;

import java.util.HashMap;

/**
 * Values a plugin keeps for one key id.
 */
public class SessionData extends HashMap<String, Object> {
}
