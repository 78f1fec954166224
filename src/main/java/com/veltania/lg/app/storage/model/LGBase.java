/*
 * Represents a picture's base settings as an ordered list of key/value addons: width and height
 * first, then speed, rotation, author details and any other decoded keys. One constructor builds
 * the list from a size; the other parses an encoded string that starts with an optional '.' and
 * then the width and height addons, followed by more addons. File addons, whose keys start with
 * 'f', are built by the static helpers into a caller-owned list and are never stored here.
 * appendInternalAddons writes the stored list in order, so the width and height addons always come
 * first, which is what the parsing constructor expects.
 */
package com.veltania.lg.app.storage.model;

import com.veltania.lg.app.storage.ByteBuffer;
import com.veltania.lg.app.storage.EncodingUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LGBase implements Serializable {

    public static final String LG_ADDON_AUTHOR_ID = "athId",
            LG_ADDON_ARTIST_ID = "artId",
            LG_ADDON_ARTIST_PLATFORM = "artPl",
            LG_ADDON_ARTIST_NAME = "artNa";
    private static final String LG_ADDON_SPEED_DEFAULT = "speed", LG_ADDON_ROTATION_INDEX = "rotat",
            LG_ADDON_WIDTH = "width", LG_ADDON_HEIGHT = "heigh";

    private static final String ADDONS_PART_SEPARATOR = ".";
    private static final long serialVersionUID = 1L;

    /**
     * Keys are unique: setAddonValue replaces the value of an existing key instead of adding a
     * second entry, and list order is the encoding order.
     */
    private List<Addon> mAddons = new ArrayList<Addon>();
    private int mWidth;
    private int mHeight;

    public LGBase(int width, int height)
    {
        init(width, height);
    }

    /**
     * The string must be non-empty, because charAt(0) is read before anything else; the optional
     * leading '.' matches the separator written by appendInternalAddons.
     */
    public LGBase(String internalAddons)
    {
        if (internalAddons.charAt(0) == '.')
            internalAddons = internalAddons.substring(1);
        // Width and height are read first and their combined encoded length tells where the
        // remaining addons begin.
        int lengthOf = decodeInternalAddons(internalAddons);
        decodeFileAddons(internalAddons.substring(lengthOf));
    }

    public int getWidth() {
        return mWidth;
    }
    public int getHeight() {
        return mHeight;
    }

    public void setSpeedDefault(int speed)
    {
        setAddonValue(LG_ADDON_SPEED_DEFAULT, Integer.toString(speed));
    }

    public void setRotationIndex(int rotationIndex)
    {
        // Folds any int into 0..3, including negatives: -1 gives ((-1 % 4) + 4) % 4 = 3, and 5
        // gives (1 + 4) % 4 = 1.
        rotationIndex = ((rotationIndex % 4) + 4) % 4;
        setAddonValue(LG_ADDON_ROTATION_INDEX, Integer.toString(rotationIndex));
    }

    public int getRotationIndex()
    {
        int rotationIndex = 0;
        String rotationIndexStr = getAddonValue(LG_ADDON_ROTATION_INDEX);
        try
        {
            // A missing key makes getAddonValue return null, and Integer.valueOf(null) throws
            // NumberFormatException, so an absent or non-numeric value falls back to 0.
            rotationIndex = Integer.valueOf(rotationIndexStr);
        } catch (NumberFormatException e)
        {
        }
        return rotationIndex;
    }

    public int getSpeedDefault()
    {
        int speed = 1;
        String speedString = getAddonValue(LG_ADDON_SPEED_DEFAULT);
        try
        {
            // As in getRotationIndex, a missing or non-numeric value leaves the default of 1.
            speed = Integer.valueOf(speedString);
        } catch (NumberFormatException e)
        {
        }

        return speed;
    }

    public List<Addon> getAuthorInfoAddons()
    {
        List<Addon> answer = new ArrayList<Addon>();
        answer.add(getAddonCopy(LG_ADDON_AUTHOR_ID));
        answer.add(getAddonCopy(LG_ADDON_ARTIST_ID));
        answer.add(getAddonCopy(LG_ADDON_ARTIST_PLATFORM));
        answer.add(getAddonCopy(LG_ADDON_ARTIST_NAME));
        return answer;
    }

    public boolean hasAuthorInfo()
    {
        // Only the author id key is checked; the artist keys are not required.
        for (Addon addon : mAddons)
        {
            if (addon.getKey().equals(LG_ADDON_AUTHOR_ID))
            {
                return true;
            }
        }
        return false;
    }

    public void setAuthorInfo(String authorId, String platformAuthorId, String platform, String artistName)
    {
        setAddonValue(LG_ADDON_AUTHOR_ID, authorId);
        setAddonValue(LG_ADDON_ARTIST_ID, platformAuthorId);
        setAddonValue(LG_ADDON_ARTIST_PLATFORM, platform);
        setAddonValue(LG_ADDON_ARTIST_NAME, artistName);
    }

    private void setAddonValue(String addonKey, String addonValue)
    {
        for (Addon addon : mAddons)
        {
            if (addon.getKey().equals(addonKey))
            {
                addon.setValue(addonValue);
                return;
            }
        }
        // A new key is appended at the end, so it is encoded after every existing addon.
        mAddons.add(new Addon(addonKey, addonValue));
    }

    private String getAddonValue(String addonKey)
    {
        for (Addon addon : mAddons)
        {
            if (addon.getKey().equals(addonKey))
                return addon.getValue();
        }

        return null;
    }

    private Addon getAddonCopy(String addonKey)
    {
        String value = getAddonValue(addonKey);
        return value == null ? null : new Addon(addonKey, value);
    }

    public static String addFileAddon(List<Addon> fileAddons, String file) {
        // The key is "f" followed by the list's current size as converted by EncodingUtils and
        // aligned to 4 characters with a '0' prefix. The leading 'f' is what decodeFileAddons uses
        // to skip these entries.
        String addonKey = "f" + EncodingUtils.alignByPrefix(EncodingUtils.convertUIntToString(fileAddons.size()), 4, '0');
        fileAddons.add(new Addon(addonKey, file));
        return addonKey;
    }


    public void appendInternalAddons(ByteBuffer sb) {
        sb.append(ADDONS_PART_SEPARATOR);
        for (int i = 0; i < mAddons.size(); i++)
        {
            Addon addon = mAddons.get(i);
            // Entries whose value is null are left out, so an addon set to null disappears from
            // the encoding.
            if (addon != null && addon.getValue() != null)
                sb.append(addon.encode());
        }
    }

    private void init(int width, int height)
    {
        mWidth = width;
        mHeight = height;
        // Width and height are added before any other addon, so they are always the first two
        // entries, in that order.
        mAddons.add(new Addon(LG_ADDON_WIDTH, Integer.toString(width)));
        mAddons.add(new Addon(LG_ADDON_HEIGHT, Integer.toString(height)));
    }

    private int decodeInternalAddons(String encodedAddons)
    {
        Addon widthAddon = Addon.decode(encodedAddons);
        Addon heighAddon = Addon.decode(encodedAddons.substring(widthAddon.getLength()));

        // A non-numeric width or height throws NumberFormatException out of the constructor.
        int width = Integer.valueOf(widthAddon.getValue());
        int heigh = Integer.valueOf(heighAddon.getValue());
        int length = widthAddon.getLength() + heighAddon.getLength();
        init(width, heigh);
        return length;
    }

    private void decodeFileAddons(String fileEncodeAddons)
    {
        Addon addon;
        while (true)
        {
            // Parsing stops at the first point where Addon.decode returns null; each decoded
            // addon's length moves the remaining string forward.
            addon = Addon.decode(fileEncodeAddons);
            if (addon == null)
                break;
            char fileFlagChar = addon.getKey().charAt(0);
            // File addons are dropped here. Other keys go through setAddonValue, so a repeated key
            // keeps its last value, and encoded width or height entries replace the values init
            // set.
            if (fileFlagChar != 'f')
                setAddonValue(addon.getKey(), addon.getValue());
            fileEncodeAddons = fileEncodeAddons.substring(addon.getLength());
        }
    }

    public static void appendFileAddonsToEncoding(ByteBuffer sb, List<Addon> addons) {
        for (Addon addon : addons)
            if (addon != null)
                sb.append(addon.encode());
    }
}
