import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The language changed from the options: the current language (46), its Change key to the
 * language list (44), the choice, the reload, and the texts and the soft keys in the new language.
 */
public class LanguageTest {

    /** What the current menu's item shows. */
    static String item(Phone phone, int index) throws Exception {
        // Static method, so invoked on null; the index counts items from 0 in the current menu.
        return (String) phone.gameClass().getMethod("getCurrentName", int.class).invoke(null, Integer.valueOf(index));
    }

    /** The text in the current state's text box. */
    static String text(Phone phone) throws Exception {
        Object box = phone.gameClass().getMethod("findFont").invoke(null);
        Method getText = box.getClass().getMethod("getText");
        // The box's class need not be public, and invoking even a public method through a
        // non-public class throws IllegalAccessException unless access is forced here.
        getText.setAccessible(true);
        return (String) getText.invoke(box);
    }

    static String label(Phone phone, int id) throws Exception {
        return (String) phone.gameClass().getMethod("getStringById", int.class).invoke(null, Integer.valueOf(id));
    }

    @Test(timeout = 120000)
    public void changingTheLanguageSwitchesTheTexts() throws Exception {
        Phone phone = Phone.mainMenu();
        OptionsTest.choose(phone, 1);
        phone.waitForState(2, 5000);
        assertEquals("Sound", item(phone, 0));
        OptionsTest.choose(phone, 3);
        phone.waitForState(46, 5000);
        assertEquals("the current language", "English", text(phone));
        assertEquals("Change", label(phone, 34));

        phone.press(Phone.SOFT_LEFT);
        phone.waitForState(44, 5000);
        // One step right moves from English to the list's second entry (index 1).
        phone.press(Phone.RIGHT);
        assertEquals("Deutsch", item(phone, 1));
        phone.press(Phone.FIRE);
        // Choosing a language reloads the texts, and the sound question comes again after the
        // load, so it is answered before the main menu can show.
        phone.keepSound(30000);
        phone.waitForState(1, 5000);
        assertEquals("de", phone.field("currentLanguage"));
        assertEquals("the soft key", "W\u00e4hlen", label(phone, 0));
        // Both labels must follow the language: the soft key (0) and the list's own select label
        // (63).
        assertEquals("the built-in select label of the language list", "W\u00e4hlen", label(phone, 63));
        OptionsTest.choose(phone, 1);
        phone.waitForState(2, 5000);
        assertEquals("Ton", item(phone, 0));
        OptionsTest.choose(phone, 3);
        phone.waitForState(46, 5000);
        assertEquals("Deutsch", text(phone));
        assertEquals("\u00c4ndern", label(phone, 34));
    }
}
