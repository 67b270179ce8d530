/*
 * Lets the user pick the app's display language from fifteen buttons in a centered dialog.
 * onCreateView inflates the layout, removes the dialog title and sends every button's clicks to
 * this fragment. onActivityCreated then sizes and centers the dialog window. On each onResume,
 * initView works out the current language flag and highlights the matching button: the stored
 * "key_language_flag" preference is used when present, otherwise LocalUtil's flag for the current
 * locale. onClick reads the same flag, and when a different language is tapped it resolves a
 * Locale, applies it through LocalUtil, stores the new flag and sends a language-change broadcast.
 */
package com.mitabex.fongool.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mitabex.fongool.R;
import com.mitabex.fongool.base.BaseDialogFragment;
import com.mitabex.fongool.utils.AppUtils;
import com.mitabex.fongool.utils.LocalUtil;
import com.mitabex.fongool.utils.PreferencesHelper;

import java.util.Locale;

/**
 * The fragment is the single click listener for all language buttons, so one onClick method tells
 * them apart by the clicked view's id.
 */
public class SettingsDialog extends BaseDialogFragment implements View.OnClickListener {

    // 简体中文背景
    private TextView btnSimplifiedChinese;

    // 繁体中文背景
    private TextView btnTraditionalChinese;

    // 英文背景
    private TextView btnEnglish;

    // 法文背景
    private TextView btnFrench;

    // 日文背景
    private TextView btnJapanese;

    // 韩文背景
    private TextView btnKorean;

    // 德文背景
    private TextView btnGerman;

    // 西班牙文背景
    private TextView btnSpanish;

    // 俄文背景
    private TextView btnRussian;

    // 泰文背景
    private TextView btnThai;

    // 越南文背景
    private TextView btnVietnamese;

    // 菲律宾文背景
    private TextView btnFilipino;

    // 印尼文背景
    private TextView btnIndonesian;

    // 马来文背景
    private TextView btnMalaysian;

    // 荷兰文背景
    private TextView btnDutch;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container, because the dialog fragment
        // adds the returned view to its window itself.
        View v = inflater.inflate(R.layout.dialog_settings, container, false);

        // 去除弹框标题
        if (getDialog() != null) {
            // 无标题
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }


        // Each id must exist in dialog_settings. These fields are used later in initView and
        // onClick, so onCreateView has to run before either of them.
        btnSimplifiedChinese = v.findViewById(R.id.settings_chinese_simplified_btn);
        btnTraditionalChinese = v.findViewById(R.id.settings_chinese_traditional_btn);
        btnEnglish = v.findViewById(R.id.settings_english_btn);
        btnFrench = v.findViewById(R.id.settings_french_btn);
        btnJapanese = v.findViewById(R.id.settings_japanese_btn);
        btnKorean = v.findViewById(R.id.settings_korean_btn);
        btnGerman = v.findViewById(R.id.settings_german_btn);
        btnSpanish = v.findViewById(R.id.settings_spanish_btn);
        btnRussian = v.findViewById(R.id.settings_russian_btn);
        btnThai = v.findViewById(R.id.settings_thai_btn);
        btnVietnamese = v.findViewById(R.id.settings_vietnamese_btn);
        btnFilipino = v.findViewById(R.id.settings_filipino_btn);
        btnIndonesian = v.findViewById(R.id.settings_indonesian_btn);
        btnMalaysian = v.findViewById(R.id.settings_malaysian_btn);
        btnDutch = v.findViewById(R.id.settings_dutch_btn);

        // Every button shares this fragment as its listener. A button that is not registered here
        // never reaches the switch in onClick.
        btnSimplifiedChinese.setOnClickListener(SettingsDialog.this);
        btnTraditionalChinese.setOnClickListener(SettingsDialog.this);
        btnEnglish.setOnClickListener(SettingsDialog.this);
        btnFrench.setOnClickListener(SettingsDialog.this);
        btnJapanese.setOnClickListener(SettingsDialog.this);
        btnKorean.setOnClickListener(SettingsDialog.this);
        btnGerman.setOnClickListener(SettingsDialog.this);
        btnSpanish.setOnClickListener(SettingsDialog.this);
        btnRussian.setOnClickListener(SettingsDialog.this);
        btnThai.setOnClickListener(SettingsDialog.this);
        btnVietnamese.setOnClickListener(SettingsDialog.this);
        btnFilipino.setOnClickListener(SettingsDialog.this);
        btnIndonesian.setOnClickListener(SettingsDialog.this);
        btnMalaysian.setOnClickListener(SettingsDialog.this);
        btnDutch.setOnClickListener(SettingsDialog.this);

        // The returned view becomes the dialog's content. Button highlighting is left to onResume
        // rather than done here.
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sizing needs the activity for the dp conversion and the dialog's window for its
        // attributes. If any of these is missing, the method returns early: the window keeps its
        // default size, and the outside-touch setting below is not applied.
        if (getActivity() == null || getDialog() == null || getDialog().getWindow() == null) {

            return;
        }

        // The window's current attributes are edited and then passed back with setAttributes,
        // which is what applies the new size and gravity to the window.
        WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();

        // The fixed size of 344 by 400 density-independent pixels is converted to pixels for the
        // activity's screen by AppUtils.dip2px.
        layoutParams.width = AppUtils.dip2px(getActivity(), 344);
        layoutParams.height = AppUtils.dip2px(getActivity(), 400);

        // The dialog is centered on screen. Together with the fixed width and height, this
        // replaces the size and position the window had before.
        layoutParams.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(layoutParams);

        // 点击外部时弹框会消失
        getDialog().setCanceledOnTouchOutside(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The highlight is recomputed on every resume, not only on creation, so it reflects the
        // stored flag each time the dialog comes back to the foreground.
        initView();
    }

    private void initView() {
        // This value is only the fallback. It is the flag LocalUtil derives from the activity's
        // current locale, and it is used when no flag has been stored yet.
        int currentFlag = LocalUtil.getLocaleLanguage(getActivity());

        // A stored preference takes priority over the fallback. For example, a stored 8 with a
        // locale flag of 2 yields 8, which highlights Spanish; with nothing stored the result
        // stays 2 and English is highlighted.
        currentFlag = PreferencesHelper.getSharedPreferences(getActivity().getApplicationContext())
                .getInt("key_language_flag", currentFlag);

        // Only the matched button gets the pressed background; the other buttons are not touched
        // here, and a flag outside 0 to 14 changes nothing. Spanish is 8 and Russian is 7, the
        // reverse of the field order, and onClick uses the same pairing.
        if (currentFlag == 0) {
            // 简体中文
            btnSimplifiedChinese.setBackgroundResource(R.mipmap.settings_background_press);
        } else if (currentFlag == 1) {
            // 繁体中文
            btnTraditionalChinese.setBackgroundResource(R.mipmap.settings_background_press);
        } else if (currentFlag == 2) {
            // 英文
            btnEnglish.setBackgroundResource(R.mipmap.settings_background_press);
        } else if (currentFlag == 3) {
            // 法语
            btnFrench.setBackgroundResource(R.mipmap.settings_background_press);
        }  else if (currentFlag == 4) {
            // 日文
            btnJapanese.setBackgroundResource(R.mipmap.settings_background_press);
        } else if (currentFlag == 5) {
            // 韩文
            btnKorean.setBackgroundResource(R.mipmap.settings_background_press);
        } else if (currentFlag == 6) {
            // 德文
            btnGerman.setBackgroundResource(R.mipmap.settings_background_press);
        } else if (currentFlag == 8) {
            // 西班牙文
            btnSpanish.setBackgroundResource(R.mipmap.settings_background_press);
        } else if (currentFlag == 7) {
            // 俄文
            btnRussian.setBackgroundResource(R.mipmap.settings_background_press);
        } else if (currentFlag == 9) {
            // 泰文
            btnThai.setBackgroundResource(R.mipmap.settings_background_press);
        } else if (currentFlag == 10) {
            // 越南文
            btnVietnamese.setBackgroundResource(R.mipmap.settings_background_press);
        } else if (currentFlag == 11) {
            // 菲律宾文
            btnFilipino.setBackgroundResource(R.mipmap.settings_background_press);
        } else if (currentFlag == 12) {
            // 印尼文
            btnIndonesian.setBackgroundResource(R.mipmap.settings_background_press);
        } else if (currentFlag == 13) {
            // 马来文
            btnMalaysian.setBackgroundResource(R.mipmap.settings_background_press);
        } else if (currentFlag == 14) {
            // 荷兰文
            btnDutch.setBackgroundResource(R.mipmap.settings_background_press);
        }
    }

    @Override
    public void onClick(View view) {
        // A null view cannot be dispatched on, so the click is ignored.
        if (view == null) {
            return;
        }

        // Context, preferences and the broadcast all need the activity. Once the fragment is
        // detached, getActivity returns null and the click does nothing.
        if (getActivity() == null) {
            return;
        }

        // The flag is looked up the same way as in initView, so each click is compared against the
        // language the highlight shows.
        int currentFlag = LocalUtil.getLocaleLanguage(getActivity());

        currentFlag = PreferencesHelper.getSharedPreferences(getActivity().getApplicationContext())
                .getInt("key_language_flag", currentFlag);

        // The switch dispatches on the clicked view's id. Any id not listed falls through with no
        // effect.
        switch (view.getId()) {
            case R.id.settings_chinese_simplified_btn:
                // 简体中文
                if (currentFlag != 0) {
                    // Flag 0 is resolved to its Locale. Only a non-null Locale is applied, stored
                    // and broadcast.
                    Locale locale = LocalUtil.getLanguage(0);
                    if (locale != null) {
                        // The application context is passed in, which lives longer than this
                        // dialog and its activity.
                        LocalUtil.setLanguage(getActivity().getApplicationContext(), locale);

                        // The flag is stored after the locale is applied and before the broadcast
                        // is sent. By the time the broadcast goes out, the preference already
                        // names the new language, and the next initView highlights it.
                        PreferencesHelper.putIntValue(getActivity().getApplicationContext(), "key_language_flag", 0);

                        // 系统语言改变广播发送
                        getActivity().sendBroadcast(new Intent("com.mitabex.fonggool_language_change"));
                    }

                    // The chosen button is highlighted at once instead of waiting for the next
                    // onResume.
                    btnSimplifiedChinese.setBackgroundResource(R.mipmap.settings_background_press);
                }

                // Tapping the language that is already current does nothing: no locale change, no
                // preference write and no broadcast.
                break;

            case R.id.settings_chinese_traditional_btn:
                // 繁体中文
                if (currentFlag != 1) {
                    // Traditional Chinese is flag 1. The same number appears in getLanguage, the
                    // stored value and initView's branch.
                    Locale locale = LocalUtil.getLanguage(1);
                    if (locale != null) {
                        LocalUtil.setLanguage(getActivity().getApplicationContext(), locale);

                        PreferencesHelper.putIntValue(getActivity().getApplicationContext(), "key_language_flag", 1);

                        // 系统语言改变广播发送
                        getActivity().sendBroadcast(new Intent("com.mitabex.fonggool_language_change"));
                    }

                    btnTraditionalChinese.setBackgroundResource(R.mipmap.settings_background_press);
                }

                break;

            case R.id.settings_english_btn:
                // 英文
                if (currentFlag != 2) {
                    // English is flag 2, and it follows the same apply, store and broadcast
                    // sequence as the other cases.
                    Locale locale = LocalUtil.getLanguage(2);
                    if (locale != null) {
                        LocalUtil.setLanguage(getActivity().getApplicationContext(), locale);

                        PreferencesHelper.putIntValue(getActivity().getApplicationContext(), "key_language_flag", 2);

                        // 系统语言改变广播发送
                        getActivity().sendBroadcast(new Intent("com.mitabex.fonggool_language_change"));
                    }

                    btnEnglish.setBackgroundResource(R.mipmap.settings_background_press);
                }
                // If English is already current, the case ends here without any change.
                break;

            case R.id.settings_french_btn:
                // 法语
                if (currentFlag != 3) {
                    // French is flag 3.
                    Locale locale = LocalUtil.getLanguage(3);
                    if (locale != null) {
                        LocalUtil.setLanguage(getActivity().getApplicationContext(), locale);

                        PreferencesHelper.putIntValue(getActivity().getApplicationContext(), "key_language_flag", 3);

                        // 系统语言改变广播发送
                        getActivity().sendBroadcast(new Intent("com.mitabex.fonggool_language_change"));
                    }

                    btnFrench.setBackgroundResource(R.mipmap.settings_background_press);
                }
                break;

            case R.id.settings_japanese_btn:
                // 日文
                if (currentFlag != 4) {
                    // Japanese is flag 4.
                    Locale locale = LocalUtil.getLanguage(4);
                    if (locale != null) {
                        LocalUtil.setLanguage(getActivity().getApplicationContext(), locale);

                        PreferencesHelper.putIntValue(getActivity().getApplicationContext(), "key_language_flag", 4);

                        // 系统语言改变广播发送
                        getActivity().sendBroadcast(new Intent("com.mitabex.fonggool_language_change"));
                    }

                    btnJapanese.setBackgroundResource(R.mipmap.settings_background_press);
                }
                break;

            case R.id.settings_korean_btn:
                // 韩文
                if (currentFlag != 5) {
                    // Korean is flag 5.
                    Locale locale = LocalUtil.getLanguage(5);
                    if (locale != null) {
                        LocalUtil.setLanguage(getActivity().getApplicationContext(), locale);

                        PreferencesHelper.putIntValue(getActivity().getApplicationContext(), "key_language_flag", 5);

                        // 系统语言改变广播发送
                        getActivity().sendBroadcast(new Intent("com.mitabex.fonggool_language_change"));
                    }

                    btnKorean.setBackgroundResource(R.mipmap.settings_background_press);
                }
                break;
            case R.id.settings_german_btn:
                // 德文
                if (currentFlag != 6) {
                    // German is flag 6.
                    Locale locale = LocalUtil.getLanguage(6);
                    if (locale != null) {
                        LocalUtil.setLanguage(getActivity().getApplicationContext(), locale);

                        PreferencesHelper.putIntValue(getActivity().getApplicationContext(), "key_language_flag", 6);

                        // 系统语言改变广播发送
                        getActivity().sendBroadcast(new Intent("com.mitabex.fonggool_language_change"));
                    }

                    btnGerman.setBackgroundResource(R.mipmap.settings_background_press);
                }
                break;

            case R.id.settings_spanish_btn:
                // 西班牙文
                if (currentFlag != 8) {
                    // Spanish uses flag 8, not 7. The number given to getLanguage, the stored
                    // value and initView's branch must all match, or after a resume the highlight
                    // would land on a different button.
                    Locale locale = LocalUtil.getLanguage(8);
                    if (locale != null) {
                        LocalUtil.setLanguage(getActivity().getApplicationContext(), locale);

                        PreferencesHelper.putIntValue(getActivity().getApplicationContext(), "key_language_flag", 8);

                        // 系统语言改变广播发送
                        getActivity().sendBroadcast(new Intent("com.mitabex.fonggool_language_change"));
                    }

                    btnSpanish.setBackgroundResource(R.mipmap.settings_background_press);
                }
                break;

            case R.id.settings_russian_btn:
                // 俄文
                if (currentFlag != 7) {
                    // Russian uses flag 7, paired with Spanish's 8 in the same way as in initView.
                    Locale locale = LocalUtil.getLanguage(7);
                    if (locale != null) {
                        LocalUtil.setLanguage(getActivity().getApplicationContext(), locale);

                        PreferencesHelper.putIntValue(getActivity().getApplicationContext(), "key_language_flag", 7);

                        // 系统语言改变广播发送
                        getActivity().sendBroadcast(new Intent("com.mitabex.fonggool_language_change"));
                    }

                    btnRussian.setBackgroundResource(R.mipmap.settings_background_press);
                }
                break;

            case R.id.settings_thai_btn:
                // 泰文
                if (currentFlag != 9) {
                    // Thai is flag 9.
                    Locale locale = LocalUtil.getLanguage(9);
                    if (locale != null) {
                        LocalUtil.setLanguage(getActivity().getApplicationContext(), locale);

                        PreferencesHelper.putIntValue(getActivity().getApplicationContext(), "key_language_flag", 9);

                        // 系统语言改变广播发送
                        getActivity().sendBroadcast(new Intent("com.mitabex.fonggool_language_change"));
                    }

                    btnThai.setBackgroundResource(R.mipmap.settings_background_press);
                }
                break;

            case R.id.settings_vietnamese_btn:
                // 越南文
                if (currentFlag != 10) {
                    // Vietnamese is flag 10.
                    Locale locale = LocalUtil.getLanguage(10);
                    if (locale != null) {
                        LocalUtil.setLanguage(getActivity().getApplicationContext(), locale);

                        PreferencesHelper.putIntValue(getActivity().getApplicationContext(), "key_language_flag", 10);

                        // 系统语言改变广播发送
                        getActivity().sendBroadcast(new Intent("com.mitabex.fonggool_language_change"));
                    }

                    btnVietnamese.setBackgroundResource(R.mipmap.settings_background_press);
                }
                break;

            case R.id.settings_filipino_btn:
                // 菲律宾文
                if (currentFlag != 11) {
                    // Filipino is flag 11.
                    Locale locale = LocalUtil.getLanguage(11);
                    if (locale != null) {
                        LocalUtil.setLanguage(getActivity().getApplicationContext(), locale);

                        PreferencesHelper.putIntValue(getActivity().getApplicationContext(), "key_language_flag", 11);

                        // 系统语言改变广播发送
                        getActivity().sendBroadcast(new Intent("com.mitabex.fonggool_language_change"));
                    }

                    btnFilipino.setBackgroundResource(R.mipmap.settings_background_press);
                }
                break;

            case R.id.settings_indonesian_btn:
                // 印尼文
                if (currentFlag != 12) {
                    // Indonesian is flag 12.
                    Locale locale = LocalUtil.getLanguage(12);
                    if (locale != null) {
                        LocalUtil.setLanguage(getActivity().getApplicationContext(), locale);

                        PreferencesHelper.putIntValue(getActivity().getApplicationContext(), "key_language_flag", 12);

                        // 系统语言改变广播发送
                        getActivity().sendBroadcast(new Intent("com.mitabex.fonggool_language_change"));
                    }

                    btnIndonesian.setBackgroundResource(R.mipmap.settings_background_press);
                }
                break;

            case R.id.settings_malaysian_btn:
                // 马来文
                if (currentFlag != 13) {
                    // Malaysian is flag 13.
                    Locale locale = LocalUtil.getLanguage(13);
                    if (locale != null) {
                        LocalUtil.setLanguage(getActivity().getApplicationContext(), locale);

                        PreferencesHelper.putIntValue(getActivity().getApplicationContext(), "key_language_flag", 13);

                        // 系统语言改变广播发送
                        getActivity().sendBroadcast(new Intent("com.mitabex.fonggool_language_change"));
                    }

                    btnMalaysian.setBackgroundResource(R.mipmap.settings_background_press);
                }
                break;

            case R.id.settings_dutch_btn:
                // 荷兰文
                if (currentFlag != 14) {
                    // Dutch is flag 14, the highest flag handled here and in initView.
                    Locale locale = LocalUtil.getLanguage(14);
                    if (locale != null) {
                        LocalUtil.setLanguage(getActivity().getApplicationContext(), locale);

                        // Storing 14 means the next initView highlights the Dutch button, even if
                        // LocalUtil's flag for the locale would give a different number.
                        PreferencesHelper.putIntValue(getActivity().getApplicationContext(), "key_language_flag", 14);

                        // 系统语言改变广播发送
                        getActivity().sendBroadcast(new Intent("com.mitabex.fonggool_language_change"));
                    }

                    // The Dutch button is highlighted at once, just as in the other cases.
                    btnDutch.setBackgroundResource(R.mipmap.settings_background_press);
                }

                // The switch ends here, and nothing further runs after the handled case.
                break;
        }
    }
}
