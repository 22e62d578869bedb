/*
 * A static registry linking each CKCType to its helper, filled once when the class loads. get
 * returns null for any type not registered. The HashMap sets the order that list and all return.
 */
package uz.yt.eimzo.kernel.gui.controller.helper;

import java.util.HashMap;
import java.util.Map;

import uz.yt.eimzo.kernel.gui.controller.dto.CKCType;

public class SupportedTokenUIHelpers {

    static final Map<CKCType, TokenUIHelper> helpers = new HashMap<>();

    static {
        helpers.put(CKCType.EIMZO, new IDCardTokenUIHelper());
        helpers.put(CKCType.BAIK, new BAIKTokenUIHelper());
    }

    public static TokenUIHelper get(CKCType type) {
        return helpers.get(type);
    }

    public static Iterable<TokenUIHelper> list() {
        return helpers.values();
    }

    public static TokenUIHelper[] all() {
        return helpers.values().toArray(new TokenUIHelper[0]);
    }
}
