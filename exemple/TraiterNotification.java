/*
 * Runs one received notification file through the library from the command line. The file named by
 * the first argument is copied into target/exemple and unzipped when its name ends in .zip. It is
 * then handed to traiter, which checks the name, schema version and characters, reads and
 * validates the file against the matching XSD, checks coherence and writes a zipped response
 * beside it. One error list is passed through every call and, if anything was added to it, written
 * to a .log file at the end. The optional second argument is passed only to the V2 coherence
 * check.
 */
import com.galrenor.simoc.xml.Controle;
import com.galrenor.simoc.xml.XmlUtils;
import fr.caltaren.simoc.xml.V2.ControleV2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;

/**
 * Exemple : joue le rôle de l'appelant, qui prend un fichier de notification reçu (.xml ou .zip)
 * et l'enchaîne dans les appels de la bibliothèque, jusqu'à sa réponse.
 * Usage : java -cp ... exemple/TraiterNotification.java fichier [dateV2depassee]
 */
public class TraiterNotification {

	public static void main(String[] args) throws Exception {
		// A missing second argument, or any value other than a case-insensitive "true", gives
		// false.
		Boolean dateV2depassee = args.length > 1 && Boolean.parseBoolean(args[1]);
		File repTravail = new File("target/exemple");
		repTravail.mkdirs();
		List<String> erreurs = new ArrayList<String>();

		// The copy keeps the input's name, so the unzipped file and the response are both written
		// in the work directory.
		File fichier = new File(repTravail, new File(args[0]).getName());
		System.out.println("Copie de " + args[0] + " : " + XmlUtils.copierFichier(new File(args[0]), fichier, erreurs));
		if (fichier.getName().endsWith(".zip")) {
			// UnZipXml returns null for a rejected zip, as the tests show for several entries or a
			// differently named entry; processing is then skipped and the log falls back to
			// target/exemple/erreurs.log.
			fichier = XmlUtils.UnZipXml(fichier.getPath(), repTravail.getPath(), erreurs);
			System.out.println("Décompression : " + fichier);
		}
		if (fichier != null && traiter(fichier, dateV2depassee, erreurs)) {
			System.out.println("Fichier accepté");
		}
		if (!erreurs.isEmpty()) {
			String log = (fichier != null ? fichier.getPath() : repTravail.getPath() + "/erreurs") + ".log";
			XmlUtils.EcrireFichierLog(log, erreurs);
			System.out.println("Erreurs écrites dans " + log + " : " + erreurs);
		}
	}

	/**
	 * Returns true only when the pre-read checks pass, the file parses against its XSD and the
	 * coherence check accepts it; a response is written whenever parsing succeeds, even if
	 * coherence fails.
	 */
	private static boolean traiter(File fichier, Boolean dateV2depassee, List<String> erreurs) throws Exception {
		String nom = fichier.getName();
		boolean nomValide = XmlUtils.formatNomFichierValide(nom, ".xml");
		System.out.println("Nom " + nom + " valide : " + nomValide);
		String version = XmlUtils.rechercherSchemaReference(fichier.getPath(), erreurs);
		System.out.println("Version du schéma : " + version);
		// An empty version means the schema reference was not recognised; thanks to the
		// short-circuit order, ControlerCodeASCII runs only for a valid name and a known version.
		if (!nomValide || version.equals("") || !XmlUtils.ControlerCodeASCII(fichier.getPath(), erreurs, version)) {
			System.out.println("Fichier rejeté avant lecture");
			return false;
		}
		// For example, "V2" gives src/main/resources/xsd/XMLNotificationOvinCaprinV2.XSD; the path
		// is relative, so the program must be run from the project root.
		String xsd = "src/main/resources/xsd/XMLNotificationOvinCaprin" + version + ".XSD";
		String reponse = fichier.getParent() + "/REPONSE_" + nom;
		// Header errors are kept apart during the check and joined to erreurs only after the
		// response is written.
		List<String> erreursEntete = new ArrayList<String>();
		boolean accepte;
		if (version.equals("V2")) {
			JAXBContext ctx = JAXBContext.newInstance("fr.caltaren.simoc.xmlObject.V2");
			fr.caltaren.simoc.xmlObject.V2.NotificationMouvementLotOvinCaprin mvt = XmlUtils.lireFichierXMLV2(ctx, fichier.getPath(), xsd, erreurs, version);
			System.out.println("Lecture avec " + xsd + " : " + (mvt != null));
			if (mvt == null) {
				return false;
			}
			accepte = ControleV2.VerifierCoherence(mvt, erreursEntete, nom, version, dateV2depassee);
			ControleV2.PreparerReponse(mvt);
			// The identification must match the written file's name, REPONSE_ plus the input name,
			// or rereading it would fail with JG929, as the tests show.
			mvt.setIdentification(new File(reponse).getName());
			XmlUtils.ecrireFichierXMLV2(ctx, mvt, reponse);
		} else {
			JAXBContext ctx = JAXBContext.newInstance("com.galrenor.simoc.xmlObject");
			com.galrenor.simoc.xmlObject.NotificationMouvementLotOvinCaprin mvt = XmlUtils.lireFichierXML(ctx, fichier.getPath(), xsd, erreurs, version);
			System.out.println("Lecture avec " + xsd + " : " + (mvt != null));
			if (mvt == null) {
				return false;
			}
			accepte = Controle.VerifierCoherence(mvt, erreursEntete, nom, version);
			Controle.PreparerReponse(mvt);
			mvt.setIdentification(new File(reponse).getName());
			XmlUtils.ecrireFichierXML(ctx, mvt, reponse);
		}
		erreurs.addAll(erreursEntete);
		System.out.println("Cohérence : " + accepte);
		// ZipXml writes the .zip next to the response, and any error it reports joins the same
		// list.
		System.out.println("Réponse écrite dans " + reponse + " et " + XmlUtils.ZipXml(reponse, fichier.getParent(), erreurs));
		return accepte;
	}
}
