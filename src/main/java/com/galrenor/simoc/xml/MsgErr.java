package com.galrenor.simoc.xml;

import java.util.ResourceBundle;

/**
 * Libellés des codes d'erreur, pris dans le fichier de messages de la version du schéma :
 * messages-erreurs-V2 pour "V2", messages-erreurs-V111 pour toute autre version.
 */
public class MsgErr {

	/**
	 * Retourne le code, " - ", puis son libellé.
	 */
	public static String getMsgErr(String code, String versionSchemaReference) {
		// Any version other than "V2", including an empty or null one, uses the V1.1.1 messages.
		ResourceBundle bundle = ResourceBundle.getBundle("V2".equals(versionSchemaReference) ? "messages-erreurs-V2" : "messages-erreurs-V111");
		// A code missing from the bundle makes getString throw MissingResourceException.
		return code + " - " + bundle.getString(code);
	}
}
