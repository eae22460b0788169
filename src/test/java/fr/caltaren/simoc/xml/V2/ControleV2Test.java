/*
 * Exercises ControleV2.VerifierCoherence and ControleV2.PreparerReponse against the V2 example
 * notification. Each case reads a fresh copy with lire() and alters one element at a time. Each
 * check is judged by the anomaly codes it leaves behind: header errors land in the shared
 * erreursEntete list as "CODE - label" strings, and event errors land in each event's Validation.
 * verifier() merges both into one sorted set, and most tests filter that set down to the rule
 * family they target, so unrelated codes do not matter. The JAXB context and datatype factory are
 * built once before any test, and lire() and the date cases depend on them.
 */
package fr.caltaren.simoc.xml.V2;

import static org.junit.jupiter.api.Assertions.*;

import com.galrenor.simoc.xml.XmlUtils;

import fr.caltaren.simoc.xmlObject.V2.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.function.Consumer;

import javax.xml.bind.JAXBContext;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ControleV2.VerifierCoherence et ControleV2.PreparerReponse, sur l'exemple V2
 * lu par XmlUtils.lireFichierXMLV2 puis modifié cas par cas.
 * Exemple : émetteur BLIPG 056IPG, destinataire BNOVINFOS OVINFOS, une circulation orientée
 * chargement (exploitation FR56123456) et une de déchargement (exploitation FR56345678).
 */
class ControleV2Test {

	/**
	 * Serves both as the name of the example under exemple/ and as the file name handed to the
	 * check. The tests expect a SIMOC_ name to forbid response elements, and expect it back as
	 * DocumentOrigine after PreparerReponse.
	 */
	private static final String NOM = "SIMOC_EDE_056IPG_20241115_002.xml";
	private static final String XSD = "src/main/resources/xsd/XMLNotificationOvinCaprinV2.XSD";
	private static JAXBContext ctx;
	private static DatatypeFactory df;

	/**
	 * Reused across loop iterations within a test. The first test shows the check is expected to
	 * clear it before adding, so earlier cases do not leak codes into later ones.
	 */
	private final List<String> erreursEntete = new ArrayList<String>();

	@BeforeAll
	static void initialiser() throws Exception {
		// Built from the package name, so JAXB must be able to discover the generated classes of
		// that package, through its ObjectFactory or a jaxb.index.
		ctx = JAXBContext.newInstance("fr.caltaren.simoc.xmlObject.V2");
		df = DatatypeFactory.newInstance();
	}

	/**
	 * Returns a new unmarshalled copy on every call, so mutations made by one case never reach the
	 * next. On a parse or schema failure, the collected error messages become the assertion
	 * message.
	 */
	private static NotificationMouvementLotOvinCaprin lire() {
		List<String> erreurs = new ArrayList<String>();
		NotificationMouvementLotOvinCaprin mvt = XmlUtils.lireFichierXMLV2(ctx, "exemple/" + NOM, XSD, erreurs, "V2");
		assertNotNull(mvt, erreurs.toString());
		return mvt;
	}

	/**
	 * The example holds one loading event and one unloading event, so index 0 is the whole list
	 * unless a test appends more.
	 */
	private static CirculationOrienteeChargement coc(NotificationMouvementLotOvinCaprin mvt) {
		return mvt.getCirculationOrienteeChargement().get(0);
	}

	private static CirculationOrienteeDechargement cod(NotificationMouvementLotOvinCaprin mvt) {
		return mvt.getCirculationOrienteeDechargement().get(0);
	}

	/** Animal de la liste des caprins non dérogataires du déchargement (V FR 05634567890 C). */
	private static NumeroAnimal caprin(NotificationMouvementLotOvinCaprin mvt) {
		return cod(mvt).getDechargement().getAnimauxNonDerogataires().getListeCaprins().getNumeroAnimal().get(0);
	}

	/**
	 * Changes the party's registration in place. The type string goes through the generated
	 * fromValue lookup, so it must be one of the enum's XML values.
	 */
	private static void registration(Party partie, String type, String identifiant) {
		partie.getRegistration().setIdentifierType(OCRegistrationIdentifiantTypeType.fromValue(type));
		partie.getRegistration().setIdentifier(identifiant);
	}

	/**
	 * A TreeSet sorts and collapses duplicates, so two anomalies with the same code count once,
	 * and comparisons with Set.of ignore order.
	 */
	private static Set<String> codes(Validation validation) {
		Set<String> codes = new TreeSet<String>();
		for (Anomalie anomalie : validation.getAnomalie())
			codes.add(anomalie.getCodeAnomalie().value());
		return codes;
	}

	/**
	 * Unlike codes(), keeps the order and repeats of the header list, which
	 * enteteEmetteurEtDestinataire relies on. An entry "JG910 - text" yields "JG910"; an entry
	 * without " - " would throw, because indexOf returns -1.
	 */
	private List<String> codesEntete() {
		List<String> codes = new ArrayList<String>();
		for (String erreur : erreursEntete)
			codes.add(erreur.substring(0, erreur.indexOf(" - ")));
		return codes;
	}

	/** Lance le contrôle et rend les codes de l'en-tête et de tous les événements. */
	private Set<String> verifier(NotificationMouvementLotOvinCaprin mvt, boolean dateV2depassee) {
		// The boolean result is dropped here, so callers that need it call VerifierCoherence
		// directly. Collecte events are not scanned, so their codes must be read from their own
		// Validation.
		ControleV2.VerifierCoherence(mvt, erreursEntete, NOM, "V2", dateV2depassee);
		Set<String> codes = new TreeSet<String>(codesEntete());
		for (CirculationOrienteeChargement c : mvt.getCirculationOrienteeChargement())
			codes.addAll(codes(c.getValidation()));
		for (CirculationOrienteeDechargement d : mvt.getCirculationOrienteeDechargement())
			codes.addAll(codes(d.getValidation()));
		return codes;
	}

	/**
	 * Returns the first anomaly carrying the code. fail throws, so its generic return only
	 * satisfies the compiler, and its message lists the codes that were present.
	 */
	private static Anomalie anomalie(Validation validation, String code) {
		for (Anomalie anomalie : validation.getAnomalie())
			if (anomalie.getCodeAnomalie().value().equals(code))
				return anomalie;
		return fail(code + " absent de " + codes(validation));
	}

	@Test
	void exempleConformeAvecEtSansDateV2Depassee() {
		// Runs both values of the flag because some rules apply only when it is true. The planted
		// stale entry checks that a conforming file ends with an empty header list, no event in
		// error and both events qualified.
		for (boolean dateV2depassee : new boolean[] { false, true }) {
			NotificationMouvementLotOvinCaprin mvt = lire();
			erreursEntete.add("erreur d'un fichier précédent");
			assertTrue(ControleV2.VerifierCoherence(mvt, erreursEntete, NOM, "V2", dateV2depassee), "dateV2depassee " + dateV2depassee);
			assertEquals(List.of(), erreursEntete);
			assertEquals(0, mvt.getNbEvtErreur());
			assertFalse(mvt.isFichierRejete());
			assertTrue(coc(mvt).getValidation().isQualification());
			assertTrue(cod(mvt).getValidation().isQualification());
		}
	}

	@Test
	void anomaliesRegroupeesAvecExploitationEtAnimaux() {
		// Both broken events count once in NbEvtErreur, giving 2, and the file is flagged
		// rejected. The header list stays empty because nothing in the header changed.
		NotificationMouvementLotOvinCaprin mvt = lire();
		// Deux caprins dans la liste des ovins du chargement : une seule J150 qui cite les deux.
		List<NumeroAnimal> ovins = coc(mvt).getChargement().getAnimauxNonDerogataires().getListeOvins().getNumeroAnimal();
		ovins.forEach(a -> a.setCodeEspece(CodeEspece.C));
		// Plaque avec une espace : les deux tests J140 n'en donnent qu'une, sans détail.
		cod(mvt).getVehiculeUtilise().setNumeroMineralogique("AB 123");

		assertFalse(ControleV2.VerifierCoherence(mvt, erreursEntete, NOM, "V2", true));
		assertEquals(List.of(), erreursEntete);
		assertEquals(2, mvt.getNbEvtErreur());
		assertTrue(mvt.isFichierRejete());
		Validation vc = coc(mvt).getValidation();
		assertFalse(vc.isQualification());
		assertEquals(1, vc.getAnomalie().size());
		// J150 is expected with type "1" and the loading exploitation FR56123456 as its holding.
		// Every misfiled animal sits in one detail, in the same order as the ovine list.
		Anomalie j150 = anomalie(vc, "J150");
		assertEquals("1", j150.getTypeAnomalie());
		assertTrue(j150.getLibelleAnomalie().startsWith("J150 - Code espèce"), j150.getLibelleAnomalie());
		Immatriculation exploitation = j150.getDetailAnomalie().getExploitation().getImmatriculation().get(0);
		assertEquals("FR56123456", exploitation.getIdentifiant());
		assertEquals("NumeroExploitation", exploitation.getTypeIdentifiant().value());
		assertEquals(ovins, j150.getDetailAnomalie().getNumeroAnimal());
		Validation vd = cod(mvt).getValidation();
		assertFalse(vd.isQualification());
		assertEquals(1, vd.getAnomalie().size());
		assertTrue(anomalie(vd, "J140").getLibelleAnomalie().startsWith("J140 - "));
		assertNull(anomalie(vd, "J140").getDetailAnomalie());
	}

	@Test
	void reponseDateeMaintenantEnUtcAvecPartiesInversees() {
		// The collecte is added after the check, so PreparerReponse is shown to swap creator and
		// recipient on collectes too, not just on the two validated events. References captured
		// beforehand are compared by identity with their swapped slots afterwards.
		NotificationMouvementLotOvinCaprin mvt = lire();
		assertTrue(ControleV2.VerifierCoherence(mvt, erreursEntete, NOM, "V2", false));
		Collecte collecte = new Collecte();
		collecte.setCreateur(new Organisation());
		collecte.setDestinataire(new Organisation());
		mvt.getCollecte().add(collecte);
		Party issuer = mvt.getIssuer(), owner = mvt.getOwner();
		Object[] avant = { coc(mvt).getCreateur(), coc(mvt).getDestinataire(), cod(mvt).getCreateur(),
				cod(mvt).getDestinataire(), collecte.getCreateur(), collecte.getDestinataire() };

		long debut = System.currentTimeMillis();
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris")); // une zone hors UTC
		try {
			// The default zone is forced to a non-UTC one, so a zero offset on Creation proves the
			// timestamp is normalized to UTC rather than taken from the JVM default. The finally
			// block restores the zone so other tests are unaffected.
			ControleV2.PreparerReponse(mvt);
		} finally {
			TimeZone.setDefault(zone);
		}
		long fin = System.currentTimeMillis();

		assertEquals(NOM, mvt.getDocumentOrigine());
		XMLGregorianCalendar creation = mvt.getCreation();
		assertEquals(0, creation.getTimezone());
		long instant = creation.toGregorianCalendar().getTimeInMillis();
		// Tolerates one second on each side of the call window, which absorbs any truncation of
		// milliseconds in the XML calendar.
		assertTrue(instant >= debut - 1000 && instant <= fin + 1000, "Creation " + creation);
		// Issuer and owner are expected to trade places as the very same objects, not copies.
		assertSame(owner, mvt.getIssuer());
		assertSame(issuer, mvt.getOwner());
		Object[] apres = { coc(mvt).getDestinataire(), coc(mvt).getCreateur(), cod(mvt).getDestinataire(),
				cod(mvt).getCreateur(), collecte.getDestinataire(), collecte.getCreateur() };
		for (int i = 0; i < avant.length; i++)
			assertSame(avant[i], apres[i], "organisation " + i);
		assertEquals(0, mvt.getNbEvtErreur());
		assertFalse(mvt.isFichierRejete());
	}

	@Test
	void enteteEmetteurEtDestinataire() {
		// Each row gives the issuer type and identifier, the owner type and identifier, then the
		// expected header codes joined by commas in emission order. For the last row, split yields
		// JG993 then JG913, and the list comparison checks that order. Rows 12 to 16 keep an
		// accepted pairing but spoil one identifier; for example, FR5612345 has seven digits after
		// FR where the accepted one has eight.
		String[][] cas = {
			// type et identifiant de l'émetteur, du destinataire, codes attendus dans l'ordre
			{ "BELVR", "FR56123456", "BNOVINFOS", "OVINFOS", "JG910" },
			{ "BELVR", "FR56123456", "BLIPG", "056IPG", "" },
			{ "BOPAV", "FR1234567", "BNSIMOC", "031BDN", "JG911" },
			{ "BOPAV", "FR1234567", "BLIPG", "056IPG", "" },
			{ "BOPAV", "FR12345678", "BNOVINFOS", "OVINFOS", "" },
			{ "BDELG", "FR123ABC456", "BLIPG", "056IPG", "JG912" },
			{ "BDELG", "FR123ABC456", "BNOVINFOS", "OVINFOS", "" },
			{ "BLIPG", "056IPG", "BNSIMOC", "031BDN", "JG913" },
			{ "BNOVINFOS", "OVINFOS", "BLIPG", "056IPG", "JG914" },
			{ "BNOVINFOS", "OVINFOS", "BNSIMOC", "031BDN", "" },
			{ "BNSIMOC", "031BDN", "BDELG", "FR123ABC456", "" },
			{ "BELVR", "FR5612345", "BLIPG", "056IPG", "JG995" },
			{ "BOPAV", "FR123456", "BNOVINFOS", "OVINFOS", "JG994" },
			{ "BDELG", "FR12345678", "BNOVINFOS", "OVINFOS", "JG997" },
			{ "BNOVINFOS", "OVINFOS", "BNSIMOC", "031BDM", "JG998" },
			{ "BLIPG", "056IPG", "BNOVINFOS", "OVINFO", "JG999" },
			{ "BDNI", "031BDN", "BNOVINFOS", "OVINFOS", "JG993" },
			{ "BLIPG", "056IPG", "BPOVINFOS", "OVINFOS", "JG993,JG913" },
		};
		for (String[] c : cas) {
			NotificationMouvementLotOvinCaprin mvt = lire();
			registration(mvt.getIssuer(), c[0], c[1]);
			registration(mvt.getOwner(), c[2], c[3]);
			verifier(mvt, false);
			// Checked for emptiness first because splitting an empty string gives one empty
			// element, not an empty array.
			List<String> attendus = c[4].isEmpty() ? List.of() : Arrays.asList(c[4].split(","));
			assertEquals(attendus, codesEntete(), String.join(" ", c));
		}
	}

	@Test
	void enteteNombreDEvenementsEtElementsDeReponse() {
		// Each consumer plants a response-only element (origin name, rejection flag, error count
		// or a Validation) into a SIMOC_ file. Every case must give exactly one JG907, including
		// the last one with two such elements, so two elements still raise it only once.
		List<Consumer<NotificationMouvementLotOvinCaprin>> reponses = List.of(
				m -> m.setDocumentOrigine(NOM),
				m -> m.setFichierRejete(false),
				m -> m.setNbEvtErreur(0),
				m -> coc(m).setValidation(new Validation()),
				m -> cod(m).setValidation(new Validation()),
				m -> { m.setNbEvtErreur(0); cod(m).setValidation(new Validation()); });
		for (Consumer<NotificationMouvementLotOvinCaprin> reponse : reponses) {
			NotificationMouvementLotOvinCaprin mvt = lire();
			reponse.accept(mvt);
			verifier(mvt, false);
			assertEquals(List.of("JG907"), codesEntete());
		}
		// Une réponse (nom hors SIMOC_) peut porter ces éléments.
		NotificationMouvementLotOvinCaprin reponse = lire();
		reponse.setNbEvtErreur(0);
		ControleV2.VerifierCoherence(reponse, erreursEntete, "REPONSE_" + NOM, "V2", false);
		assertEquals(List.of(), erreursEntete);

		NotificationMouvementLotOvinCaprin mvt = lire();
		// The example holds two events, so declaring three makes the count disagree and gives
		// JG900 alone.
		mvt.setLineCount(3);
		verifier(mvt, false);
		assertEquals(List.of("JG900"), codesEntete());

		// 500 événements passent, 501 donnent JG973 (le même chargement répété).
		mvt = lire();
		// The same loading object is appended until there are 499 loadings, which with the one
		// unloading makes 500 events, matching the declared count. At 501 the count still matches,
		// so JG973 is the only header code.
		while (mvt.getCirculationOrienteeChargement().size() < 499)
			mvt.getCirculationOrienteeChargement().add(coc(mvt));
		mvt.setLineCount(500);
		assertTrue(ControleV2.VerifierCoherence(mvt, erreursEntete, NOM, "V2", false), erreursEntete.toString());
		mvt = lire();
		while (mvt.getCirculationOrienteeChargement().size() < 500)
			mvt.getCirculationOrienteeChargement().add(coc(mvt));
		mvt.setLineCount(501);
		verifier(mvt, false);
		assertEquals(List.of("JG973"), codesEntete());
	}

	@Test
	void prefixeDeLIdentifiantSelonLEmetteur() {
		// Each row gives the issuer type, the issuer identifier, the first letter of the loading
		// identifier and the expected prefix rule. Only J006 to J010 are kept from the result,
		// because the altered identifier can trip other rules. Under BLIPG, both X and an empty
		// identifier give J010.
		String[][] cas = {
			// émetteur, identifiant, première lettre de l'événement, code attendu
			{ "BLIPG", "056IPG", "E", "J006" }, { "BELVR", "FR56123456", "E", "" }, { "BOPAV", "FR1234567", "E", "" },
			{ "BLIPG", "056IPG", "A", "J007" }, { "BOPAV", "FR1234567", "A", "" },
			{ "BLIPG", "056IPG", "D", "J008" }, { "BDELG", "FR123ABC456", "D", "" },
			{ "BOPAV", "FR1234567", "B", "J009" }, { "BNOVINFOS", "OVINFOS", "B", "" },
			{ "BNOVINFOS", "OVINFOS", "A", "" }, { "BLIPG", "056IPG", "X", "J010" }, { "BLIPG", "056IPG", "", "J010" },
		};
		Set<String> prefixes = Set.of("J006", "J007", "J008", "J009", "J010");
		for (String[] c : cas) {
			NotificationMouvementLotOvinCaprin mvt = lire();
			registration(mvt.getIssuer(), c[0], c[1]);
			coc(mvt).setIdentifiant(c[2].isEmpty() ? "" : c[2] + "056IPG20241115001");
			verifier(mvt, false);
			Set<String> trouves = codes(coc(mvt).getValidation());
			trouves.retainAll(prefixes);
			assertEquals(c[3].isEmpty() ? Set.of() : Set.of(c[3]), trouves, String.join(" ", c));
		}
	}

	@Test
	void formatsDesImmatriculations() {
		// Each row sets the loading recipient's registration type and identifier, and says whether
		// the format rule fires. FR plus seven digits fails J085 as a holding number, FR plus six
		// digits fails J084, and FR plus eight digits fails J087, while each type's other form
		// passes.
		String[][] destinataires = {
			// immatriculation du destinataire du chargement, code, attendu
			{ "NumeroExploitation", "FR5612345", "J085", "oui" }, { "NumeroExploitation", "FR56123456", "J085", "non" },
			{ "NumeroAgrementSanitaire", "FR123456", "J084", "oui" }, { "NumeroAgrementSanitaire", "FR12A4567", "J084", "non" },
			{ "NumeroStructureDelegataire", "FR12345678", "J087", "oui" }, { "NumeroStructureDelegataire", "FR123ABC456", "J087", "non" },
		};
		for (String[] c : destinataires) {
			NotificationMouvementLotOvinCaprin mvt = lire();
			Immatriculation immat = coc(mvt).getDestinataire().getImmatriculation().get(0);
			immat.setTypeIdentifiant(OCRegistrationIdentifiantTypeType.fromValue(c[0]));
			immat.setIdentifiant(c[1]);
			verifier(mvt, false);
			assertEquals(c[3].equals("oui"), codes(coc(mvt).getValidation()).contains(c[2]), String.join(" ", c));
		}
		// SIREN du déchargement : clé de Luhn fausse, que des zéros (clé juste), 8 chiffres.
		for (String siren : new String[] { "561234567", "000000000", "56123456" }) {
			NotificationMouvementLotOvinCaprin mvt = lire();
			cod(mvt).getDechargement().getExploitationDeDechargement().getImmatriculation().get(1).setIdentifiant(siren);
			verifier(mvt, false);
			Anomalie j030 = anomalie(cod(mvt).getValidation(), "J030");
			assertEquals("FR56345678", j030.getDetailAnomalie().getExploitation().getImmatriculation().get(0).getIdentifiant());
		}
	}

	@Test
	void destinationNumeroInexistantSansCodePostalDonneJ035() {
		// The destination number is set to an unknown value, with a full name and locality. J035
		// is expected only for the null postal code.
		for (String codePostal : new String[] { "56300", null }) {
			NotificationMouvementLotOvinCaprin mvt = lire();
			OrganisationDetaillee destination = coc(mvt).getDestination().getOrganisationDetaillee();
			destination.getImmatriculation().get(0).setIdentifiant("Numero Inexistant");
			destination.setAdresse(new Adresse());
			destination.getAdresse().setCodePostal(codePostal);
			destination.getAdresse().setLocalite("PONTIVY");
			destination.setPersonne(new Personne());
			destination.getPersonne().setNomDeFamille("LE GOFF");
			destination.getPersonne().setPrenom("Yann");
			assertEquals(codePostal == null, verifier(mvt, false).contains("J035"), "code postal " + codePostal);
		}
	}

	@Test
	void collecteAvecDechargementSansExploitationDonneJ138() {
		// The collecte copies the identifiant, parties, vehicle and transporter of the loading,
		// and its unloading carries counts but no exploitation.
		NotificationMouvementLotOvinCaprin mvt = lire();
		Collecte collecte = new Collecte();
		collecte.setIdentifiant(coc(mvt).getIdentifiant());
		collecte.setCodeAction(CodeActionEvenement.CRE);
		collecte.setCreateur(coc(mvt).getCreateur());
		collecte.setDestinataire(coc(mvt).getDestinataire());
		collecte.setVehicule(coc(mvt).getVehiculeUtilise());
		collecte.setOrganisationTransport(coc(mvt).getOrganisationTransport());
		Dechargement dechargement = new Dechargement();
		dechargement.setCategorieActeur("10");
		dechargement.setTemoinDelegation(true);
		dechargement.setNombreOvins(1);
		collecte.getDechargement().add(dechargement);
		mvt.getCollecte().add(collecte);
		// The declared line count rises to three because the collecte is a third event.
		mvt.setLineCount(3);
		assertFalse(ControleV2.VerifierCoherence(mvt, erreursEntete, NOM, "V2", false));
		// Read from the collecte's own Validation because verifier does not look at collectes.
		assertTrue(codes(collecte.getValidation()).contains("J138"), codes(collecte.getValidation()).toString());
	}

	@Test
	void numerosDesAnimaux() {
		// Each consumer breaks the first unloading caprine in one way, and attendus holds the
		// single rule expected at the same index. The third change (BE with "123") is expected to
		// trip none of the listed rules. When a rule fires, its detail must list exactly that
		// animal and the unloading holding FR56345678.
		List<Consumer<NumeroAnimal>> modifications = List.of(
				a -> a.setCodeEspece(CodeEspece.O),
				a -> a.setCodePays("F"),
				a -> { a.setCodePays("BE"); a.setIdentifiantAnimal("123"); },
				a -> a.setIdentifiantAnimal("0563456789"),
				a -> { a.setTypeIdentifiantAnimal(TypeIdentifiantNumeroAnimal.E); a.setCodePays("25"); a.setIdentifiantAnimal("250056123457"); },
				a -> { a.setTypeIdentifiantAnimal(TypeIdentifiantNumeroAnimal.E); a.setCodePays("250"); a.setIdentifiantAnimal("25005612345"); });
		String[] attendus = { "J150", "J162", "", "J164", "J163", "J165" };
		Set<String> regles = Set.of("J150", "J162", "J163", "J164", "J165");
		for (int i = 0; i < attendus.length; i++) {
			NotificationMouvementLotOvinCaprin mvt = lire();
			NumeroAnimal animal = caprin(mvt);
			modifications.get(i).accept(animal);
			verifier(mvt, false);
			Validation validation = cod(mvt).getValidation();
			Set<String> trouves = codes(validation);
			trouves.retainAll(regles);
			assertEquals(attendus[i].isEmpty() ? Set.of() : Set.of(attendus[i]), trouves, "cas " + i);
			if (!attendus[i].isEmpty()) {
				DetailAnomalie detail = anomalie(validation, attendus[i]).getDetailAnomalie();
				assertEquals(List.of(animal), detail.getNumeroAnimal());
				assertEquals("FR56345678", detail.getExploitation().getImmatriculation().get(0).getIdentifiant());
			}
		}
		// Un animal de la liste des morts sans code espèce.
		NotificationMouvementLotOvinCaprin mvt = lire();
		cod(mvt).getDechargement().getListeMorts().getNumeroAnimal().get(0).setCodeEspece(null);
		assertTrue(verifier(mvt, false).contains("J167"));
	}

	@Test
	void reglesDateV2DepasseeSeulementSiVrai() {
		// Each consumer empties or miscounts the animals of one event. attendus gives, per index,
		// the rules from J157 to J160 expected when the flag is true; with the flag false, none of
		// them may appear. For example, case 4 sets the loading ovine count to 4, which is
		// expected to raise J159 only.
		List<Consumer<NotificationMouvementLotOvinCaprin>> modifications = List.of(
				m -> { coc(m).getChargement().setAnimauxDerogataires(null); coc(m).getChargement().setAnimauxNonDerogataires(null); },
				m -> {
					coc(m).getChargement().getAnimauxDerogataires().setNombreOvinsDerogataires(0);
					coc(m).getChargement().getAnimauxNonDerogataires().setNombreOvinsNonDerogataires(0);
					coc(m).getChargement().getAnimauxNonDerogataires().setListeOvins(null);
				},
				m -> { cod(m).getDechargement().setAnimauxNonDerogataires(null); cod(m).getDechargement().setNombreMorts(0); },
				m -> cod(m).getDechargement().setAnimauxNonDerogataires(null),
				m -> coc(m).getChargement().setNombreOvins(4),
				m -> cod(m).getDechargement().setNombreCaprins(5));
		String[] attendus = { "J157,J159", "J157,J159", "J158,J160", "J160", "J159", "J160" };
		Set<String> regles = Set.of("J157", "J158", "J159", "J160");
		for (int i = 0; i < attendus.length; i++) {
			for (boolean dateV2depassee : new boolean[] { true, false }) {
				NotificationMouvementLotOvinCaprin mvt = lire();
				modifications.get(i).accept(mvt);
				Set<String> trouves = verifier(mvt, dateV2depassee);
				trouves.retainAll(regles);
				Set<String> attendu = dateV2depassee ? Set.of(attendus[i].split(",")) : Set.of();
				assertEquals(attendu, trouves, "cas " + i + " dateV2depassee " + dateV2depassee);
			}
		}
	}

	@Test
	void dateDEvenementPosterieureALaCreation() {
		// Création : 2024-11-15T09:30:00+01:00, soit 08:30Z.
		Object[][] cas = {
			{ "2024-11-16", "08:00:00", true },
			{ "2024-11-15", "09:00:00Z", true },
			{ "2024-11-15", "08:00:00Z", false },
			{ "2024-11-15", "09:00:00", false }, // sans fuseau : ordre indéterminé
		};
		// J052 is expected for the next day at 08:00 and for the same day at 09:00Z, which is
		// after 08:30Z. 08:00Z is earlier and gives none. The date must come back unchanged, so
		// the check is not expected to rewrite it.
		for (Object[] c : cas) {
			NotificationMouvementLotOvinCaprin mvt = lire();
			Chargement chargement = coc(mvt).getChargement();
			chargement.setDate(df.newXMLGregorianCalendar((String) c[0]));
			chargement.setHeure(df.newXMLGregorianCalendar((String) c[1]));
			verifier(mvt, false);
			Validation validation = coc(mvt).getValidation();
			assertEquals(c[2], codes(validation).contains("J052"), c[0] + "T" + c[1]);
			if ((Boolean) c[2])
				assertEquals("FR56123456", anomalie(validation, "J052").getDetailAnomalie().getExploitation().getImmatriculation().get(0).getIdentifiant());
			assertEquals(c[0], chargement.getDate().toXMLFormat());
		}
		NotificationMouvementLotOvinCaprin mvt = lire();
		// An unloading dated the following day, with its time untouched, also raises J052 on the
		// unloading's Validation.
		cod(mvt).getDechargement().setDate(df.newXMLGregorianCalendar("2024-11-16"));
		verifier(mvt, false);
		assertTrue(codes(cod(mvt).getValidation()).contains("J052"));
	}

	@Test
	void codesReferencesEtFinDHabilitation() {
		// For BLIPG issuers, 099IPG and 012IPG give JG996, while 087ARS and 974IPG pass the header
		// and then give J135 on the events.
		String[][] emetteurs = {
			// émetteur BLIPG, codes d'en-tête attendus
			{ "099IPG", "JG996" }, { "012IPG", "JG996" }, { "087ARS", "" }, { "974IPG", "" },
		};
		for (String[] c : emetteurs) {
			NotificationMouvementLotOvinCaprin mvt = lire();
			registration(mvt.getIssuer(), "BLIPG", c[0]);
			Set<String> codes = verifier(mvt, false);
			assertEquals(c[1].isEmpty() ? List.of() : List.of(c[1]), codesEntete(), c[0]);
			// Un émetteur inconnu n'a pas de liste de créateurs ; 087ARS n'a pas 056IPG dans la sienne.
			assertEquals(c[0].equals("087ARS") || c[0].equals("974IPG"), codes.contains("J135"), c[0]);
		}
		// Each row is a creator code for the 056IPG issuer, with whether J086 and J135 are
		// expected. 099IPG and 012IPG give both, 087IPG gives only J135 and 022IPG gives neither.
		// The loading identifiant is rebuilt around the creator code.
		String[][] createurs = {
			// créateur CodeMOIPG pour l'émetteur 056IPG, J086 attendu, J135 attendu
			{ "099IPG", "oui", "oui" }, { "012IPG", "oui", "oui" }, { "087IPG", "non", "oui" }, { "022IPG", "non", "non" },
		};
		for (String[] c : createurs) {
			NotificationMouvementLotOvinCaprin mvt = lire();
			coc(mvt).getCreateur().getImmatriculation().get(0).setIdentifiant(c[0]);
			coc(mvt).setIdentifiant("B" + c[0] + "20241115001");
			verifier(mvt, false);
			Set<String> codes = codes(coc(mvt).getValidation());
			assertEquals(c[1].equals("oui"), codes.contains("J086"), c[0] + " J086");
			assertEquals(c[2].equals("oui"), codes.contains("J135"), c[0] + " J135");
		}
	}
}
