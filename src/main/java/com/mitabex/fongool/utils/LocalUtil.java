/*
 * Converts between the device's current locale and an integer language flag from 0 to 14, turns a
 * flag back into a Locale, and applies a Locale to the app's resources. getLocaleLanguage and
 * getLanguage are the two halves of that mapping. On Android N and later, attachBaseContext uses
 * both: it reads a saved flag from shared preferences under "key_language_flag" and falls back to
 * the flag of the current configuration when none is saved.
 */
package com.mitabex.fongool.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.DisplayMetrics;

import java.util.Locale;

public class LocalUtil {

    /**
     * Reads the language of the context's current configuration and matches it by suffix, with the
     * first match winning; it returns 2 when nothing matches, and getLanguage maps 2 to Locale.US.
     * For example, zh-CN gives 0, zh-TW or zh-HK gives 1, and pt-BR falls through to 2.
     */
    public static int getLocaleLanguage(Context context){
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        int flag = 2;
        if (language.endsWith("zh")) {    //中文
            // Only the country CN, in any letter case, gives simplified Chinese; any other or
            // empty country with a zh language gives 1.
            if (locale.getCountry().equalsIgnoreCase("cn")) {
                flag = 0;
            } else {    //台湾、香港繁体
                flag = 1;
            }
        } else if (language.endsWith("fr")) { //法语
            flag = 3;
        } else if (language.endsWith("ja")) { //日语
            flag = 4;
        } else if (language.endsWith("ko")) { //韩语
            flag = 5;
        } else if (language.endsWith("de")) { //德语
            flag = 6;
        } else if (language.endsWith("ru")) { //俄语
            flag = 7;
        } else if (language.endsWith("es")) { //西班牙语
            flag = 8;
        } else if (language.endsWith("th")) { //泰国语
            flag = 9;
        } else if (language.endsWith("vi")) { //越南语
            flag = 10;
        } else if (language.endsWith("fil")) { //菲律宾语
            flag = 11;
        } else if (language.endsWith("in")) { //印尼语
            flag = 12;
        } else if (language.endsWith("ms")) { //马来语
            flag = 13;
        } else if (language.endsWith("nl")) { //荷兰语
            flag = 14;
        }
        return flag;
    }

    //根据语言标识获取对应的 Locale
    public static Locale getLanguage(int languageFlag){
        Locale locale = null;
        switch (languageFlag) {
            case 0:
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case 1:
                locale = Locale.TRADITIONAL_CHINESE;
                break;
            case 2:
                locale = Locale.US;
                break;
            case 3:
                locale = Locale.FRENCH;
                break;
            case 4:
                locale = Locale.JAPAN;
                break;
            case 5:
                locale = Locale.KOREAN;
                break;
            case 6:
                locale = Locale.GERMAN;
                break;
            case 7:
                locale = new Locale("ru", "");
                break;
            case 8:
                locale = new Locale("es", "");
                break;
            case 9:
                locale = new Locale("th", "");
                break;
            case 10:
                locale = new Locale("vi", "");
                break;
            case 11:
                locale = new Locale("fil");//菲律宾语
                break;
            case 12:
                locale = new Locale("in");//印尼语
                break;
            case 13:
                locale = new Locale("ms");//马来语
                break;
            case 14:
                locale = new Locale("nl");//荷兰语
                break;
        }
        return locale;
    }

    /*
     * 设置语言类型
     */
    public static void setLanguage(Context context,Locale locale) {
        Resources resources = context.getApplicationContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        if (locale != null) {
            configuration.setLocale(locale);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocales(new LocaleList(locale));
                context.createConfigurationContext(configuration);
            } else {
                Locale.setDefault(locale);
                resources.updateConfiguration(configuration, dm);
            }
        }
    }


    /**
     * Returns a context whose configuration carries the saved language on N and later; on older
     * versions the context is returned unchanged.
     */
    public static Context attachBaseContext(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return updateResources(context);
        }
        return context;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateResources(Context context) {
        Resources resources = context.getResources();
        // The flag of the current configuration is the default, so with no saved choice the result
        // keeps the system language, or US for a language that matches no case.
        int defaultLanguageFlag = getLocaleLanguage(context);
        int languageFlag = PreferencesHelper.getSharedPreferences(context.getApplicationContext()).getInt("key_language_flag",defaultLanguageFlag);
        Locale locale = LocalUtil.getLanguage(languageFlag);
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        configuration.setLocales(new LocaleList(locale));
        // Only resources read through the returned context use the new locale; the context passed
        // in keeps its own.
        return context.createConfigurationContext(configuration);
    }


}
