/*
 * Turns the config's modules into a tab order string and saves it, with the main icon URL, chosen
 * language and register URL, into the default SharedPreferences. Nothing is saved when the config
 * has no module list.
 */
package com.beldabex.aploadsegment.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.beldabex.aploadsegment.R;
import com.beldabex.aploadsegment.model.config.Config;

public class ConfigHelper {

	public static final void saveDataInSharedPreferences(Config data,
			Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Modules that need a login become tabs only when this flag is true.
		boolean isUserLogged = preferences.getBoolean("SETTINGS_IS_LOGGED_IN",
				false);
		if (data.getModules() != null) {
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < data.getModules().size(); i++) {
				if (data.getModules().get(i) != null) {
					String id = data.getModules().get(i).getId();
					String title = data.getModules().get(i).getTitle();
					String tab = data.getModules().get(i).getTab();
					String loginRequired = data.getModules().get(i)
							.getLoginrequired();
					if (tab.equalsIgnoreCase("True")) {
						// Index i counts every module, skipped ones too, e.g. a tab module at
						// position 2 with id news and title News adds "2:news:News;".
						String tabString = String.valueOf(i) + ":" + id + ":"
								+ title + ";";
						// The login module never becomes a tab.
						if (id.equalsIgnoreCase("login")) {
							continue;
						} else {
							if (loginRequired.equalsIgnoreCase("False")) {
								sb.append(tabString);
							} else if (loginRequired.equalsIgnoreCase("True")
									&& isUserLogged == true) {
								sb.append(tabString);
							} else {
								continue;
							}
						}
					}
				}
			}
			String urlRegister = context.getResources().getString(
					R.string.url_register);
			String chosenLanguage = context.getResources().getString(
					R.string.chosen_language);
			// Domain d and icon i.png give d/i.png.
			String mainIconUrl = data.getDomain() + "/" + data.getIcon();
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("SETTINGS_TAB_ORDER_LIST", sb.toString());
			editor.putString("SETTINGS_MAIN_ICON_URL", mainIconUrl);
			editor.putString("SETTINGS_CHOSEN_LANGUAGE", chosenLanguage);
			editor.putString("SETTINGS_URL_REGISTER", urlRegister);
			// commit writes synchronously, so the values are stored before the method returns.
			editor.commit();
		}
	}
}
