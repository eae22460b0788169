/*
 * Tests the V1.1 coherence check Controle.VerifierCoherence and Controle.PreparerReponse against
 * the delivered example notification. Each case rereads the example through
 * XmlUtils.lireFichierXML and asserts that reading raised no error. It then applies one change
 * through a lambda and runs the check. The boolean result and the header messages land in instance
 * fields, while event anomalies are read back from each event's Validation. Helpers reduce both
 * kinds of error to bare codes and set issuer, owner or registration identifiers, so most
 * assertions compare short lists of codes.
 */
package com.galrenor.simoc.xml;

import static com.galrenor.simoc.xmlObject.OCRegistrationIdentifiantTypeType.*;
import static org.junit.jupiter.api.Assertions.*;

import com.galrenor.simoc.xmlObject.Adresse;
import com.galrenor.simoc.xmlObject.Anomalie;
import com.galrenor.simoc.xmlObject.Collecte;
import com.galrenor.simoc.xmlObject.Evenement;
import com.galrenor.simoc.xmlObject.Immatriculation;
import com.galrenor.simoc.xmlObject.NotificationMouvementLotOvinCaprin;
import com.galrenor.simoc.xmlObject.OCRegistrationIdentifiantTypeType;
import com.galrenor.simoc.xmlObject.Organisation;
import com.galrenor.simoc.xmlObject.OrganisationDetaillee;
import com.galrenor.simoc.xmlObject.Party;
import com.galrenor.simoc.xmlObject.Personne;
import com.galrenor.simoc.xmlObject.Validation;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Contrôle de cohérence V1.1 et préparation de la réponse, à partir de l'exemple
 * exemple/SIMOC_EDE_056IPG_20241115_001.xml (émetteur BLIPG 056IPG, destinataire BNSIMOC 031BDN).
 */
public class ControleTest {

	/**
	 * Used both as the path under exemple/ and as the file name given to the check; the name
	 * matters, as a REPONSE_ prefix changes what the check allows.
	 */
	private static final String FICHIER = "SIMOC_EDE_056IPG_20241115_001.xml";
	private static final String XSD = "src/main/resources/xsd/XMLNotificationOvinCaprinV111.XSD";

	private static JAXBContext ctx;
	private static DatatypeFactory df;

	/**
	 * JUnit creates one instance per test, but within a test this list is shared by every verifier
	 * call and never cleared here, so successive assertions rely on VerifierCoherence resetting
	 * it.
	 */
	private final List<String> erreursEntete = new ArrayList<String>();
	private boolean resultat;

	@BeforeAll
	static void initialiser() throws Exception {
		ctx = JAXBContext.newInstance("com.galrenor.simoc.xmlObject");
		df = DatatypeFactory.newInstance();
	}

	/**
	 * Fails the test at once if reading returns null or reports any error, so later failures point
	 * to the check rather than to parsing; each call rereads the file, so one change never carries
	 * into the next.
	 */
	private static NotificationMouvementLotOvinCaprin lire() {
		List<String> erreurs = new ArrayList<String>();
		NotificationMouvementLotOvinCaprin mvt = XmlUtils.lireFichierXML(ctx, "exemple/" + FICHIER, XSD, erreurs, "V111");
		assertNotNull(mvt, erreurs.toString());
		assertTrue(erreurs.isEmpty(), erreurs.toString());
		return mvt;
	}

	/** Lit l'exemple, lui applique la modification et le contrôle. */
	private NotificationMouvementLotOvinCaprin verifier(Consumer<NotificationMouvementLotOvinCaprin> modif) {
		NotificationMouvementLotOvinCaprin mvt = lire();
		modif.accept(mvt);
		resultat = Controle.VerifierCoherence(mvt, erreursEntete, FICHIER, "V111");
		return mvt;
	}

	private List<String> codesEntete() {
		// MsgErr builds header messages as code, " - ", label, so keeping the text before the
		// first " - " turns "JG910 - label" into "JG910".
		return erreursEntete.stream().map(e -> e.substring(0, e.indexOf(" - "))).collect(Collectors.toList());
	}

	private static List<String> codes(Evenement evt) {
		// codeAnomalie is an enumeration; value() gives its XML string, such as "J021".
		return evt.getValidation().getAnomalie().stream().map(a -> a.getCodeAnomalie().value())
				.collect(Collectors.toList());
	}

	private static Evenement charge(NotificationMouvementLotOvinCaprin mvt) {
		return mvt.getCirculationOrienteeChargement().get(0);
	}

	private static Evenement decharge(NotificationMouvementLotOvinCaprin mvt) {
		return mvt.getCirculationOrienteeDechargement().get(0);
	}

	/**
	 * Two overloads, because the issuer or owner (Party) and an event's Immatriculation store the
	 * same type and identifier under different setters.
	 */
	private static void poser(Party partie, OCRegistrationIdentifiantTypeType type, String id) {
		partie.getRegistration().setIdentifierType(type);
		partie.getRegistration().setIdentifier(id);
	}

	private static void poser(Immatriculation immat, OCRegistrationIdentifiantTypeType type, String id) {
		immat.setTypeIdentifiant(type);
		immat.setIdentifiant(id);
	}

	/**
	 * Returns only the header codes, since only the issuer and owner are changed.
	 */
	private List<String> entete(OCRegistrationIdentifiantTypeType typeEm, String idEm,
			OCRegistrationIdentifiantTypeType typeDest, String idDest) {
		verifier(m -> {
			poser(m.getIssuer(), typeEm, idEm);
			poser(m.getOwner(), typeDest, idDest);
		});
		return codesEntete();
	}

	@Test
	void exempleConformeEtAnomalieRattacheeASonEvenement() {
		// The unchanged example must pass with no header error, no event in error, and each event
		// qualified with no anomaly.
		NotificationMouvementLotOvinCaprin mvt = verifier(m -> {});
		assertTrue(resultat);
		assertEquals(List.of(), erreursEntete);
		assertEquals(0L, mvt.getNbEvtErreur());
		assertEquals(Boolean.FALSE, mvt.isFichierRejete());
		for (Evenement evt : List.of(charge(mvt), decharge(mvt))) {
			assertEquals(Boolean.TRUE, evt.getValidation().isQualification());
			assertEquals(List.of(), codes(evt));
		}
		// la fusion date + heure du contrôle J052 ne modifie pas les dates du fichier
		assertEquals("2024-11-14", mvt.getCirculationOrienteeChargement().get(0).getChargement().getDate().toXMLFormat());

		// A zero ovine count on the loading gives J021 on that event only: the anomaly has type
		// "1" and a label of code plus text, the unloading stays qualified, and one event in error
		// marks the file rejected while the header stays clean.
		mvt = verifier(m -> m.getCirculationOrienteeChargement().get(0).getChargement().setNombreOvins(BigInteger.ZERO));
		assertFalse(resultat);
		assertEquals(List.of(), erreursEntete);
		List<Anomalie> anomalies = charge(mvt).getValidation().getAnomalie();
		assertEquals(1, anomalies.size());
		assertEquals("J021", anomalies.get(0).getCodeAnomalie().value());
		assertEquals("1", anomalies.get(0).getTypeAnomalie());
		assertEquals("J021 - Nombres de caprins et d'ovins nuls", anomalies.get(0).getLibelleAnomalie());
		assertEquals(Boolean.FALSE, charge(mvt).getValidation().isQualification());
		assertEquals(Boolean.TRUE, decharge(mvt).getValidation().isQualification());
		assertEquals(1L, mvt.getNbEvtErreur());
		assertEquals(Boolean.TRUE, mvt.isFichierRejete());
	}

	@Test
	void reponseInverseLesPartiesEtDateLaCreationEnUTC() {
		NotificationMouvementLotOvinCaprin mvt = verifier(m -> {});
		// An added Collecte with empty organisations checks that PreparerReponse swaps creator and
		// recipient on collection events as well as on loading and unloading.
		Collecte collecte = new Collecte();
		collecte.setCreateur(new Organisation());
		collecte.setDestinataire(new Organisation());
		mvt.getCollecte().add(collecte);
		Party emetteur = mvt.getIssuer();
		Party destinataire = mvt.getOwner();
		List<Evenement> evts = List.of(charge(mvt), decharge(mvt), collecte);
		// Captured before the response is prepared, so assertSame can check that the same objects
		// were swapped rather than rebuilt.
		List<Organisation> createurs = evts.stream().map(Evenement::getCreateur).collect(Collectors.toList());
		List<Organisation> destinataires = evts.stream().map(Evenement::getDestinataire).collect(Collectors.toList());

		TimeZone zone = TimeZone.getDefault();
		// A default zone other than UTC shows that the creation date gets offset 0 whatever the
		// JVM zone; finally restores the zone so other tests are unaffected.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris")); // une zone hors UTC
		try {
			Controle.PreparerReponse(mvt);
		} finally {
			TimeZone.setDefault(zone);
		}

		assertEquals(FICHIER, mvt.getDocumentOrigine());
		XMLGregorianCalendar creation = mvt.getCreation();
		assertEquals(0, creation.getTimezone());
		// The creation date must be the current instant, within one minute.
		assertTrue(Math.abs(creation.toGregorianCalendar().getTimeInMillis() - System.currentTimeMillis()) < 60_000,
				creation.toXMLFormat());
		assertSame(destinataire, mvt.getIssuer());
		assertSame(emetteur, mvt.getOwner());
		for (int i = 0; i < evts.size(); i++) {
			assertSame(destinataires.get(i), evts.get(i).getCreateur());
			assertSame(createurs.get(i), evts.get(i).getDestinataire());
		}
	}

	@Test
	void coupleEmetteurDestinataire() {
		// Each call sets an issuer type and identifier and an owner; the accepted pairs give no
		// code, the others give the JG910 to JG913 code shown.
		assertEquals(List.of("JG910"), entete(BELVR, "FR56123456", BNSIMOC, "031BDN"));
		assertEquals(List.of(), entete(BELVR, "FR56123456", BLIPG, "056IPG"));
		assertEquals(List.of("JG911"), entete(BOPAV, "FR5612345", BDELG, "FR123456789"));
		assertEquals(List.of(), entete(BOPAV, "FR5612345", BLIPG, "056IPG"));
		assertEquals(List.of(), entete(BOPAV, "FR5612345", BNSIMOC, "031BDN"));
		assertEquals(List.of("JG912"), entete(BDELG, "FR123456789", BLIPG, "056IPG"));
		assertEquals(List.of(), entete(BDELG, "FR123456789", BNSIMOC, "031BDN"));
		assertEquals(List.of("JG913"), entete(BLIPG, "056IPG", BLIPG, "087ARS"));
	}

	@Test
	void formatIdentifiantEmetteurDestinataire() {
		// Identifiers that do not fit the format for their type give a JG99x code; for example,
		// BELVR with FR plus 7 digits gives JG995, where FR plus 8 digits passes above.
		assertEquals(List.of("JG995"), entete(BELVR, "FR5612345", BLIPG, "056IPG"));
		assertEquals(List.of("JG994"), entete(BOPAV, "FR561234567", BNSIMOC, "031BDN"));
		assertEquals(List.of("JG997"), entete(BDELG, "FR12345678", BNSIMOC, "031BDN"));
		assertEquals(List.of("JG998"), entete(BLIPG, "056IPG", BNSIMOC, "031BDM"));
		assertEquals(List.of("JG993"), entete(BNOVINFOS, "056IPG", BNSIMOC, "031BDN"));
	}

	@Test
	void lineCountEtNombreMaximumEvenements() {
		// A LineCount of 3 against the example's two events gives JG900 and a false result, yet
		// counts no event in error and does not reject the file.
		NotificationMouvementLotOvinCaprin mvt = verifier(m -> m.setLineCount(3));
		assertEquals(List.of("JG900"), codesEntete());
		assertFalse(resultat);
		assertEquals(0L, mvt.getNbEvtErreur());
		assertEquals(Boolean.FALSE, mvt.isFichierRejete());

		// 200 events pass and 201 give JG973, so 200 is the V1.1 limit, matching the label checked
		// in MsgErrTest.
		verifier(m -> ajouterEvenements(m, 200));
		assertEquals(List.of(), codesEntete());
		verifier(m -> ajouterEvenements(m, 201));
		assertEquals(List.of("JG973"), codesEntete());
		assertFalse(resultat);
	}

	/** Porte le fichier à total événements (le même chargement répété) et LineCount à total. */
	private static void ajouterEvenements(NotificationMouvementLotOvinCaprin mvt, int total) {
		// The same loading object is appended until loading plus unloading reaches total; for the
		// example's two events and total 201, that is 199 extra references.
		while (mvt.getCirculationOrienteeChargement().size() + mvt.getCirculationOrienteeDechargement().size() < total) {
			mvt.getCirculationOrienteeChargement().add(mvt.getCirculationOrienteeChargement().get(0));
		}
		mvt.setLineCount(total);
	}

	@Test
	void elementReserveALaReponseDansUneNotification() {
		// DocumentOrigine, or a Validation on an event, gives JG907 in a notification, but the
		// same DocumentOrigine passes when the file name given to the check starts with REPONSE_.
		verifier(m -> m.setDocumentOrigine("SIMOC_EDE_056IPG_20241114_001.xml"));
		assertEquals(List.of("JG907"), codesEntete());
		verifier(m -> m.getCirculationOrienteeDechargement().get(0).setValidation(new Validation()));
		assertEquals(List.of("JG907"), codesEntete());

		NotificationMouvementLotOvinCaprin mvt = lire();
		mvt.setDocumentOrigine("SIMOC_EDE_056IPG_20241114_001.xml");
		assertTrue(Controle.VerifierCoherence(mvt, erreursEntete, "REPONSE_" + FICHIER, "V111"));
	}

	private List<String> prefixe(OCRegistrationIdentifiantTypeType type, String id, char lettre) {
		NotificationMouvementLotOvinCaprin mvt = verifier(m -> {
			poser(m.getIssuer(), type, id);
			// Only the first letter of the loading's identifier is replaced; the rest stays as in
			// the example.
			charge(m).setIdentifiant(lettre + charge(m).getIdentifiant().substring(1));
		});
		// Keeps only codes from J006 to J010 by string order, the prefix codes, so other anomalies
		// on the event are ignored.
		return codes(charge(mvt)).stream().filter(c -> c.compareTo("J006") >= 0 && c.compareTo("J010") <= 0)
				.collect(Collectors.toList());
	}

	@Test
	void prefixeIdentifiantEvenementSelonTypeEmetteur() {
		// With a BLIPG issuer only B passes, E, A and D each have their own code, and X gives
		// J010; with BOPAV, B gives J009 while A and E pass.
		assertEquals(List.of(), prefixe(BLIPG, "056IPG", 'B'));
		assertEquals(List.of("J006"), prefixe(BLIPG, "056IPG", 'E'));
		assertEquals(List.of("J007"), prefixe(BLIPG, "056IPG", 'A'));
		assertEquals(List.of("J008"), prefixe(BLIPG, "056IPG", 'D'));
		assertEquals(List.of("J010"), prefixe(BLIPG, "056IPG", 'X'));
		assertEquals(List.of("J009"), prefixe(BOPAV, "FR5612345", 'B'));
		assertEquals(List.of(), prefixe(BOPAV, "FR5612345", 'A'));
		assertEquals(List.of(), prefixe(BOPAV, "FR5612345", 'E'));
		assertEquals(List.of(), prefixe(BELVR, "FR56123456", 'E'));
		assertEquals(List.of(), prefixe(BDELG, "FR123456789", 'D'));
		// identifiant vide : J010, sans arrêter le contrôle
		assertTrue(codes(charge(verifier(m -> charge(m).setIdentifiant("")))).contains("J010"));
	}

	private List<String> immatCreateur(OCRegistrationIdentifiantTypeType type, String id) {
		// Changes the first immatriculation of the loading's creator and returns that event's
		// codes.
		return codes(charge(verifier(m -> poser(charge(m).getCreateur().getImmatriculation().get(0), type, id))));
	}

	@Test
	void formatImmatriculationCreateurDestinataire() {
		// For NUMERO_EXPLOITATION, FR plus 7 digits gives J085 and FR plus 8 does not; for
		// NUMERO_STRUCTURE_DELEGATAIRE, "FR12345678" gives J087 and "FR12345678a" does not.
		assertTrue(immatCreateur(NUMERO_EXPLOITATION, "FR5612345").contains("J085"));
		assertFalse(immatCreateur(NUMERO_EXPLOITATION, "FR56123456").contains("J085"));
		assertTrue(immatCreateur(NUMERO_STRUCTURE_DELEGATAIRE, "FR12345678").contains("J087"));
		assertFalse(immatCreateur(NUMERO_STRUCTURE_DELEGATAIRE, "FR12345678a").contains("J087"));

		// destinataire : agrément sanitaire FR + 7 ou 8 lettres ou chiffres
		Evenement evt = charge(verifier(m -> poser(charge(m).getDestinataire().getImmatriculation().get(0),
				NUMERO_AGREMENT_SANITAIRE, "FR561234567")));
		// FR plus 9 characters gives J084, while FR plus 7 passes just below.
		assertTrue(codes(evt).contains("J084"));
		evt = charge(verifier(m -> poser(charge(m).getDestinataire().getImmatriculation().get(0),
				NUMERO_AGREMENT_SANITAIRE, "FR5612345")));
		assertFalse(codes(evt).contains("J084"));
	}

	@Test
	void destinationNumeroInexistantSansCodePostalDonneJ035() {
		// The same unknown destination number, with name and locality set, gives J035 only when
		// the postal code is null; with 56300 it does not.
		for (String codePostal : new String[] { "56300", null }) {
			NotificationMouvementLotOvinCaprin mvt = verifier(m -> {
				OrganisationDetaillee destination = m.getCirculationOrienteeChargement().get(0).getDestination().getOrganisationDetaillee();
				destination.getImmatriculation().get(0).setIdentifiant("Numero Inexistant");
				destination.setAdresse(new Adresse());
				destination.getAdresse().setCodePostal(codePostal);
				destination.getAdresse().setLocalite("PONTIVY");
				destination.setPersonne(new Personne());
				destination.getPersonne().setNomDeFamille("LE GOFF");
				destination.getPersonne().setPrenom("Yann");
			});
			assertEquals(codePostal == null, codes(charge(mvt)).contains("J035"), "code postal " + codePostal);
		}
	}

	@Test
	void dateEvenementPosterieureALaCreation() {
		// Creation : 2024-11-15T09:00:00+01:00
		NotificationMouvementLotOvinCaprin mvt = verifier(m -> {
			// A loading dated five days after creation, with no time, gives J052.
			m.getCirculationOrienteeChargement().get(0).getChargement().setDate(df.newXMLGregorianCalendar("2024-11-20"));
			m.getCirculationOrienteeChargement().get(0).getChargement().setHeure(null);
		});
		assertEquals(List.of("J052"), codes(charge(mvt)));

		mvt = verifier(m -> {
			// Same day as creation: 09:30+01:00 is after 09:00+01:00 and gives J052, while 08:30
			// below passes, so date and time are compared together.
			m.getCirculationOrienteeDechargement().get(0).getDechargement().setDate(df.newXMLGregorianCalendar("2024-11-15"));
			m.getCirculationOrienteeDechargement().get(0).getDechargement().setHeure(df.newXMLGregorianCalendar("09:30:00+01:00"));
		});
		assertEquals(List.of("J052"), codes(decharge(mvt)));

		mvt = verifier(m -> {
			m.getCirculationOrienteeDechargement().get(0).getDechargement().setDate(df.newXMLGregorianCalendar("2024-11-15"));
			m.getCirculationOrienteeDechargement().get(0).getDechargement().setHeure(df.newXMLGregorianCalendar("08:30:00+01:00"));
		});
		assertEquals(List.of(), codes(decharge(mvt)));
	}

	@Test
	void codesReferencesEmetteursEtCreateurs() {
		// An issuer code outside the reference list gives JG996 in the header.
		assertEquals(List.of("JG996"), entete(BLIPG, "099IPG", BNSIMOC, "031BDN"));

		// 087ARS est listé, mais le créateur 056IPG est rattaché à l'émetteur 056IPG
		Evenement evt = charge(verifier(m -> m.getIssuer().getRegistration().setIdentifier("087ARS")));
		// The header accepts 087ARS; the event gets J135, and not the J086 that an unlisted
		// creator such as 099IPG gives below.
		assertEquals(List.of(), erreursEntete);
		assertTrue(codes(evt).contains("J135"));
		assertFalse(codes(evt).contains("J086"));

		assertTrue(immatCreateur(CODE_MOIPG, "099IPG").contains("J086"));
		// second créateur de la liste de 056IPG
		List<String> codes = immatCreateur(CODE_MOIPG, "022IPG");
		assertFalse(codes.contains("J086"));
		assertFalse(codes.contains("J135"));
	}
}
