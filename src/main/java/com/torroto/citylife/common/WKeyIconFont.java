/*
 * Builds an Iconics font whose icon set is the fixed ICON_FONTS array. The constructor registers
 * each character under its hex code, and the overridden registerIcon records it both in the
 * library's registry and in a local map that getCharacters returns.
 */
package com.torroto.citylife.common;

import android.util.Log;

import com.mikepenz.iconics.typeface.GenericFont;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * wkey图标文字
 */

public class WKeyIconFont extends GenericFont {

    /**
     * Nine glyph characters of the font file; their order here is the iteration order of
     * getCharacters.
     */
    private static final Character[] ICON_FONTS = {
            '\ue62c', '\ue62d', '\ue62e', '\ue62f', '\ue64b', '\ue64d', '\ue64e', '\ue64f', '\ue6bf'
    };

    private HashMap<String, Character> characters;

    public WKeyIconFont(String fontName, String author, String mappingPrefix, String fontFile) {
        super(fontName, author, mappingPrefix, fontFile);

        // Created before the loop because registerIcon writes into it; LinkedHashMap keeps
        // ICON_FONTS order.
        characters = new LinkedHashMap<>(ICON_FONTS.length);

        for (Character c : ICON_FONTS) {
            registerIcon(Integer.toHexString(c), c);
            Log.i("Iconfont", Integer.toHexString(c));
        }
    }

    public WKeyIconFont(String mappingPrefix, String fontFile) {
        this("WKey Fonts", "Example Studio", mappingPrefix, fontFile);
    }

    @Override
    public void registerIcon(String icon, char iconFont) {
        characters.put(getMappingPrefix() + "_" + icon, iconFont);
        super.registerIcon(icon, iconFont);
    }

    @Override
    public HashMap<String, Character> getCharacters() {
        return characters;
    }

}
