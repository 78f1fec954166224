/*
 * Transliterates Russian Cyrillic and Azerbaijani Latin text into plain Latin letters using two
 * lookup tables that static blocks fill once, when the class loads. Each table is entered by hand
 * in uppercase and then extended with lowercase keys derived by locale-aware lowercasing. az2en
 * and ru2en walk the input one char at a time, replacing mapped chars and copying all others
 * unchanged. The case of multi-letter results depends on whether the whole input is already
 * uppercase.
 */
package az.jsoft.util.text;

import java.util.HashMap;
import java.util.Locale;

public class Transliteration {

    /**
     * ruLocale lowercases the Cyrillic keys and azLocale the Azerbaijani ones. enLocale lowercases
     * the Latin output values.
     */
    private static final Locale ruLocale = new Locale("ru", "RU");
    private static final Locale enLocale = new Locale("en", "US");
    private static final Locale azLocale = new Locale("az");
    /**
     * Only uppercase keys are written by hand; the loop at the end of the static block adds their
     * lowercase twins, so every letter is found in either case.
     */
    private static final HashMap<Character, String> ru2enMap = new HashMap<>();
    static {
        ru2enMap.put('А',"A");		      
        ru2enMap.put('Б',"B");		      
        ru2enMap.put('В',"V");		      
        ru2enMap.put('Г',"G");		      
        ru2enMap.put('Д',"D");		      
        ru2enMap.put('Е',"E");		      
        ru2enMap.put('Ё',"E");		      
        ru2enMap.put('Ж',"ZH");		      
        ru2enMap.put('З',"Z");	         
        ru2enMap.put('И',"I");		      
        ru2enMap.put('Й',"I");		      
        ru2enMap.put('К',"K");		      
        ru2enMap.put('Л',"L");		      
        ru2enMap.put('М',"M");		      
        ru2enMap.put('Н',"N");		      
        ru2enMap.put('О',"O");	         
        ru2enMap.put('П',"P");		      
        ru2enMap.put('Р',"R");		      
        ru2enMap.put('С',"S");		      
        ru2enMap.put('Т',"T");		      
        ru2enMap.put('У',"U");		      
        ru2enMap.put('Ф',"F");		      
        ru2enMap.put('Х',"KH");		      
        ru2enMap.put('Ц',"TS");	         
        ru2enMap.put('Ч',"CH");		      
        ru2enMap.put('Ш',"SH");		      
        ru2enMap.put('Щ',"SHCH");		   
        // The hard and soft signs map to an empty string, so they vanish from the output; the
        // conversion methods handle empty values separately because charAt(0) would throw on them.
        ru2enMap.put('Ъ',"");		      
        ru2enMap.put('Ы',"Y");	         
        ru2enMap.put('Ь',"");	         
        ru2enMap.put('Э',"E");		      
        ru2enMap.put('Ю',"YU");		      
        ru2enMap.put('Я',"YA");		      

        // Keys are copied to an array first, because putting into the map while iterating its live
        // key set would throw ConcurrentModificationException. Example: 'Ж' adds key 'ж' with
        // value "zh".
        Character[] ruChars = ru2enMap.keySet().toArray(new Character[0]);
        for (Character ruChar : ruChars)
            ru2enMap.put(ruChar.toString().toLowerCase(ruLocale).charAt(0), ru2enMap.get(ruChar).toLowerCase(enLocale));

    }
    private static final HashMap<Character, String> az2enMap = new HashMap<>();
    static {
        az2enMap.put('A',"A");        
        az2enMap.put('B',"B");        
        az2enMap.put('V',"V");        
        az2enMap.put('Q',"G");        
        az2enMap.put('Ğ',"GH");       
        az2enMap.put('D',"D");        
        az2enMap.put('E',"E");        
        az2enMap.put('Ə',"A");        
        az2enMap.put('J',"ZH");       
        az2enMap.put('Z',"Z");        
        az2enMap.put('İ',"I");        
        az2enMap.put('I',"I");        
        az2enMap.put('Y',"Y");        
        az2enMap.put('K',"K");        
        az2enMap.put('G',"G");        
        az2enMap.put('L',"L");        
        az2enMap.put('M',"M");        
        az2enMap.put('N',"N");        
        az2enMap.put('O',"O");        
        az2enMap.put('Ö',"O");        
        az2enMap.put('P',"P");        
        az2enMap.put('R',"R");        
        az2enMap.put('S',"S");         
        az2enMap.put('T',"T");        
        az2enMap.put('U',"U");        
        az2enMap.put('Ü',"U");        
        az2enMap.put('F',"F");        
        az2enMap.put('X',"KH");       
        az2enMap.put('H',"H");        
        az2enMap.put('Ç',"CH");       
        az2enMap.put('C',"J");       
        az2enMap.put('Ş',"SH");       

        // Same snapshot-then-add step; with azLocale, 'I' lowercases to dotless 'ı' and 'İ' to
        // 'i', so both lowercase forms end up mapped to "i".
        Character[] azChars = az2enMap.keySet().toArray(new Character[0]);
        for (Character azChar : azChars)
            az2enMap.put(azChar.toString().toLowerCase(azLocale).charAt(0), az2enMap.get(azChar).toLowerCase(enLocale));
    }


    private Transliteration() { }


    /**
     * Returns a new string; characters with no entry, such as digits, spaces or letters missing
     * from the table, are copied as they are. A null argument throws NullPointerException at the
     * uppercase check.
     */
    public static String az2en(String azStr) {
        StringBuffer strBuf = new StringBuffer();
        // Input counts as all uppercase when uppercasing it changes nothing; an empty string or
        // one with no letters also passes.
        boolean isAllUpper = azStr.toUpperCase(azLocale).equals(azStr);
        for (int i=0; i<azStr.length(); i++) {
            char azChar = azStr.charAt(i);
            String trans = az2enMap.get(azChar);
            if (trans != null) {
                // In mixed-case input only the first output letter keeps the table's case and the
                // rest is lowercased: "Çay" gives "Chay", while "ÇAY" gives "CHAY".
                if (isAllUpper || trans.length() <= 0) {
                    strBuf.append(trans);
                } else {
                    strBuf.append(trans.charAt(0));
                    strBuf.append(trans.substring(1).toLowerCase(enLocale));
                }
            } else {
                strBuf.append(azChar);
            }
        }
        return strBuf.toString();
    }

    public static String ru2en(String ruStr) {
        StringBuffer strBuf = new StringBuffer();
        // Same case rule as az2en: "Щука" becomes "Shchuka", while "ЩУКА" becomes "SHCHUKA".
        boolean isAllUpper = ruStr.toUpperCase(ruLocale).equals(ruStr);
        for (int i=0; i<ruStr.length(); i++) {
            char ruChar = ruStr.charAt(i);
            String trans = ru2enMap.get(ruChar);
            if (trans != null) {
                if (isAllUpper || trans.length() <= 0) {
                    strBuf.append(trans);
                } else {
                    strBuf.append(trans.charAt(0));
                    strBuf.append(trans.substring(1).toLowerCase(enLocale));
                }
            } else {
                strBuf.append(ruChar);
            }
        }
        return strBuf.toString();
    }
}
