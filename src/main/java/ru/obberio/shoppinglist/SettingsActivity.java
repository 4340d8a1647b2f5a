/*
 * Maps a stored size index to sp. Any index other than 0 or 2, including a missing or invalid one,
 * gives 18.
 */
package ru.obberio.shoppinglist;

/**
 * Text sizes of the app. Nothing opens a settings screen, so only the size table is here.
 */
class SettingsActivity {
    // Размер текста (sp) по сохраненному индексу: 0 - мелкий, 1 - средний, 2 - крупный
    static int getFontSize(int index) {
        switch (index) {
            case 0: return 14;
            case 2: return 22;
            default: return 18;
        }
    }
}
