package com.galrenor.simoc.xml;

/**
 * Contrôles de format des identifiants utilisés par Controle et ControleV2.
 */
public class Utils {

	/**
	 * Numéro d'exploitation national : "FR" suivi de 8 chiffres.
	 */
	public static boolean isIdentifiantNational(String data) {
		return data != null && data.matches("^FR[0-9]{8}$");
	}

	/**
	 * Numéro d'agrément sanitaire : "FR" suivi de 7 ou 8 lettres ou chiffres.
	 */
	public static boolean isAgrementSanitaire(String data) {
		return data != null && data.matches("^FR[0-9a-zA-Z]{7,8}$");
	}

	/**
	 * Numéro SIREN : 9 chiffres.
	 */
	public static boolean isNumeroSiren(String data) {
		return data != null && data.matches("^[0-9]{9}$");
	}

	/**
	 * Clé de Luhn : en partant de la droite, un chiffre sur deux est doublé (moins 9 au-delà de 9),
	 * et la somme de tous les chiffres doit être un multiple de 10.
	 */
	public static boolean isLuhn(String data) {
		// An empty or non-numeric value fails the pattern and returns false.
		if (data != null && data.matches("^[0-9]+$")) {
			int somme = 0;
			for (int i = 0; i < data.length(); i++) {
				// i counts positions from the right, so the rightmost digit has i = 0 and is never
				// doubled.
				int chiffre = data.charAt(data.length() - 1 - i) - '0';
				if (i % 2 == 1) {
					// A doubled digit above 9 loses 9, e.g. 7 gives 14 and then 5, which is the
					// sum of the digits 1 and 4.
					chiffre = chiffre * 2 > 9 ? chiffre * 2 - 9 : chiffre * 2;
				}
				somme += chiffre;
			}
			return somme % 10 == 0;
		} else {
			return false;
		}
	}

	/**
	 * Valeur composée uniquement de zéros.
	 */
	public static boolean isValeurUniquementZero(String data) {
		return data != null && data.matches("^0+$");
	}
}
