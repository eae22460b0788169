/*
 * Tests XmlUtils file operations on the delivered V1.1 and V2 examples. The examples are read as
 * ISO-8859-1 text, often altered by a string replacement, and written into a temporary directory
 * for each test. Reading is tested step by step: schema detection, name format, characters, XSD
 * validation and the match between identification and file name. Written output is reread through
 * those same steps, and log writing, the zip round trip, copying and zip rejection are checked
 * too. Errors collect in one list per test, and most assertions compare only the codes before " -
 * ".
 */
package com.galrenor.simoc.xml;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galrenor.simoc.xmlObject.NotificationMouvementLotOvinCaprin;

class XmlUtilsTest {

	static final String XSD_V111 = "src/main/resources/xsd/XMLNotificationOvinCaprinV111.XSD";
	static final String XSD_V2 = "src/main/resources/xsd/XMLNotificationOvinCaprinV2.XSD";
	static final String NOM_V111 = "SIMOC_EDE_056IPG_20241115_001.xml";
	static final String NOM_V2 = "SIMOC_EDE_056IPG_20241115_002.xml";

	static JAXBContext ctxV111;
	static JAXBContext ctxV2;

	/**
	 * JUnit injects a fresh directory for each test and deletes it afterwards, so files never
	 * carry over between tests.
	 */
	@TempDir
	Path rep;

	@BeforeAll
	static void creerContextes() throws Exception {
		ctxV111 = JAXBContext.newInstance("com.galrenor.simoc.xmlObject");
		ctxV2 = JAXBContext.newInstance("fr.caltaren.simoc.xmlObject.V2");
	}

	/** Texte d'un exemple livré (encodé en ISO-8859-1). */
	static String exemple(String nom) throws IOException {
		// The path is relative to the working directory, so the tests must run from the project
		// root.
		return Files.readString(Paths.get("exemple", nom), ISO_8859_1);
	}

	/** Ecrit le texte dans le répertoire temporaire et rend son chemin. */
	String ecrire(String nom, String texte) throws IOException {
		// Reading and writing with the same single-byte charset leaves every byte of the example
		// unchanged unless the text was edited.
		return Files.writeString(rep.resolve(nom), texte, ISO_8859_1).toString();
	}

	/** Zip dont chaque entrée porte le même contenu. */
	String zipper(String nom, byte[] contenu, String... entrees) throws IOException {
		// putNextEntry closes the previous entry, and try-with-resources finishes the archive, so
		// no closeEntry call is needed.
		Path zip = rep.resolve(nom);
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			for (String entree : entrees) {
				out.putNextEntry(new ZipEntry(entree));
				out.write(contenu);
			}
		}
		return zip.toString();
	}

	/** "JG909 - libellé" donne "JG909". */
	static List<String> codes(List<String> erreurs) {
		// A message without " - ", such as "Line:Col[17:20]:...", stays whole.
		return erreurs.stream().map(e -> e.split(" - ")[0]).collect(Collectors.toList());
	}

	NotificationMouvementLotOvinCaprin lireV111(String nom, List<String> erreurs) throws IOException {
		// The example is saved under nom rather than its own name, which is how the JG929 test
		// gets a name that differs from the identification.
		return XmlUtils.lireFichierXML(ctxV111, ecrire(nom, exemple(NOM_V111)), XSD_V111, erreurs, "V111");
	}

	fr.caltaren.simoc.xmlObject.V2.NotificationMouvementLotOvinCaprin lireV2(String nom, List<String> erreurs) throws IOException {
		return XmlUtils.lireFichierXMLV2(ctxV2, ecrire(nom, exemple(NOM_V2)), XSD_V2, erreurs, "V2");
	}

	@Test
	void rechercherSchemaReferenceDonneLaVersion() throws Exception {
		List<String> erreurs = new ArrayList<>();
		assertEquals("V111", XmlUtils.rechercherSchemaReference(ecrire(NOM_V111, exemple(NOM_V111)), erreurs));
		assertEquals("V2", XmlUtils.rechercherSchemaReference(ecrire(NOM_V2, exemple(NOM_V2)), erreurs));
		// A V2 file whose XSD reference is changed to V3 gives "" with no error, while the empty
		// file below gives "" plus one error naming its path.
		String inconnu = ecrire("inconnu.xml", exemple(NOM_V2).replace("OvinCaprinV2.XSD", "OvinCaprinV3.XSD"));
		assertEquals("", XmlUtils.rechercherSchemaReference(inconnu, erreurs));
		assertTrue(erreurs.isEmpty());
		String vide = ecrire("vide.xml", "");
		assertEquals("", XmlUtils.rechercherSchemaReference(vide, erreurs));
		assertEquals(1, erreurs.size());
		assertTrue(erreurs.get(0).contains(vide));
	}

	@Test
	void formatNomFichierValideAccepteLesQuatreTypesSeulement() {
		for (String nom : new String[] { NOM_V111, "SIMOC_EXPL_FR56123456_20241115_001.xml",
				"SIMOC_ABAT_FR5612345_20241115_001.xml", "SIMOC_DELEG_FR56ABC1234_20241115_001.xml" }) {
			assertTrue(XmlUtils.formatNomFichierValide(nom, ".xml"), nom);
		}
		// Rejected: 31 November, FR plus 7 digits for EXPL, and a two-digit sequence number.
		for (String nom : new String[] { "SIMOC_EDE_056IPG_20241131_001.xml", "SIMOC_EXPL_FR5612345_20241115_001.xml",
				"SIMOC_EDE_056IPG_20241115_01.xml" }) {
			assertFalse(XmlUtils.formatNomFichierValide(nom, ".xml"), nom);
		}
		// 2024-02-29 exists and 2023-02-29 does not, so isDate refuses dates that do not exist.
		assertTrue(XmlUtils.isDate("20240229", "yyyyMMdd"));
		assertFalse(XmlUtils.isDate("20230229", "yyyyMMdd"));
	}

	@Test
	void controlerCodeASCIISignaleCRCaracteresEtBlancs() throws Exception {
		List<String> erreurs = new ArrayList<>();
		assertTrue(XmlUtils.ControlerCodeASCII(ecrire(NOM_V2, exemple(NOM_V2)), erreurs, "V2"));
		assertTrue(erreurs.isEmpty());
		// CRLF line ends give JG971, É gives JG906, and a value of only spaces gives JG141 for V2
		// but passes for V111, so the blank check depends on the version.
		assertFalse(XmlUtils.ControlerCodeASCII(ecrire("cr.xml", exemple(NOM_V111).replace("\n", "\r\n")), erreurs, "V111"));
		assertEquals(List.of("JG971"), codes(erreurs));
		erreurs.clear();
		assertFalse(XmlUtils.ControlerCodeASCII(ecrire("accent.xml", exemple(NOM_V111).replace("PONTIVY", "PONTIV\u00c9")), erreurs, "V111"));
		assertEquals(List.of("JG906"), codes(erreurs));
		erreurs.clear();
		String blanc = ecrire("blanc.xml", exemple(NOM_V2).replace(">AB123CD<", ">   <"));
		assertFalse(XmlUtils.ControlerCodeASCII(blanc, erreurs, "V2"));
		assertEquals(List.of("JG141"), codes(erreurs));
		erreurs.clear();
		assertTrue(XmlUtils.ControlerCodeASCII(blanc, erreurs, "V111"));
		assertTrue(erreurs.isEmpty());
	}

	@Test
	void lireFichierXMLLitLExempleV111() throws Exception {
		List<String> erreurs = new ArrayList<>();
		NotificationMouvementLotOvinCaprin mvt = lireV111(NOM_V111, erreurs);
		assertEquals(2, mvt.getLineCount());
		assertEquals("Lot d'agneaux de boucherie", mvt.getCirculationOrienteeDechargement().get(0).getCommentaire());
		assertTrue(erreurs.isEmpty());
	}

	@Test
	void lireFichierXMLV2LitLExempleV2() throws Exception {
		List<String> erreurs = new ArrayList<>();
		fr.caltaren.simoc.xmlObject.V2.NotificationMouvementLotOvinCaprin mvt = lireV2(NOM_V2, erreurs);
		assertEquals(2, mvt.getLineCount());
		assertEquals("B056IPG20241115002", mvt.getCirculationOrienteeDechargement().get(0).getIdentifiant());
		assertTrue(erreurs.isEmpty());
	}

	@Test
	void ecrireFichierXMLEstReluParLesJobs1_3Et4() throws Exception {
		List<String> erreurs = new ArrayList<>();
		NotificationMouvementLotOvinCaprin mvt = lireV111(NOM_V111, erreurs);
		String sortie = rep.resolve("SIMOC_EDE_056IPG_20241115_003.xml").toString();
		// The identification must match the output name, or rereading fails with JG929.
		mvt.setIdentification("SIMOC_EDE_056IPG_20241115_003.xml");
		XmlUtils.ecrireFichierXML(ctxV111, mvt, sortie);
		// The written file must declare ISO-8859-1 and then pass the same steps as a received one:
		// schema detection, character check and validated reading.
		assertTrue(Files.readString(Paths.get(sortie), ISO_8859_1).startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\""));
		assertEquals("V111", XmlUtils.rechercherSchemaReference(sortie, erreurs));
		assertTrue(XmlUtils.ControlerCodeASCII(sortie, erreurs, "V111"));
		NotificationMouvementLotOvinCaprin relu = XmlUtils.lireFichierXML(ctxV111, sortie, XSD_V111, erreurs, "V111");
		assertEquals("Lot d'agneaux de boucherie", relu.getCirculationOrienteeDechargement().get(0).getCommentaire());
		assertTrue(erreurs.isEmpty(), erreurs.toString());
	}

	@Test
	void ecrireFichierXMLV2EstReluParLesJobs1_3Et5() throws Exception {
		List<String> erreurs = new ArrayList<>();
		fr.caltaren.simoc.xmlObject.V2.NotificationMouvementLotOvinCaprin mvt = lireV2(NOM_V2, erreurs);
		String sortie = rep.resolve("SIMOC_EDE_056IPG_20241115_003.xml").toString();
		mvt.setIdentification("SIMOC_EDE_056IPG_20241115_003.xml");
		XmlUtils.ecrireFichierXMLV2(ctxV2, mvt, sortie);
		assertTrue(Files.readString(Paths.get(sortie), ISO_8859_1).startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\""));
		assertEquals("V2", XmlUtils.rechercherSchemaReference(sortie, erreurs));
		assertTrue(XmlUtils.ControlerCodeASCII(sortie, erreurs, "V2"));
		fr.caltaren.simoc.xmlObject.V2.NotificationMouvementLotOvinCaprin relu = XmlUtils.lireFichierXMLV2(ctxV2, sortie, XSD_V2, erreurs, "V2");
		assertEquals("B056IPG20241115002", relu.getCirculationOrienteeDechargement().get(0).getIdentifiant());
		assertTrue(erreurs.isEmpty(), erreurs.toString());
	}

	@Test
	void ecrireFichierLogEcritUnMessageParLigne() throws Exception {
		// One coded message and one position message must come back line for line when read with
		// the default charset.
		List<String> erreurs = List.of(MsgErr.getMsgErr("JG906", "V111"), "Line:Col[17:20]:cvc-complex-type.2.4.a");
		String log = rep.resolve("erreurs.log").toString();
		XmlUtils.EcrireFichierLog(log, erreurs);
		assertEquals(erreurs, Files.readAllLines(Paths.get(log), Charset.defaultCharset()));
	}

	@Test
	void zipXmlPuisUnZipXmlRendLeMemeFichier() throws Exception {
		List<String> erreurs = new ArrayList<>();
		String xml = ecrire(NOM_V111, exemple(NOM_V111));
		Path dossierZip = Files.createDirectory(rep.resolve("zip")), sortie = Files.createDirectory(rep.resolve("sortie"));
		// ZipXml names the archive after the XML with .zip in the given folder and stores a single
		// entry under the XML's bare name.
		File zip = XmlUtils.ZipXml(xml, dossierZip.toString(), erreurs);
		assertEquals(dossierZip.resolve("SIMOC_EDE_056IPG_20241115_001.zip").toFile(), zip);
		try (ZipFile zf = new ZipFile(zip)) {
			assertEquals(List.of(NOM_V111), zf.stream().map(ZipEntry::getName).collect(Collectors.toList()));
		}
		// UnZipXml extracts the entry into the target folder under its name and returns that file;
		// comparing bytes shows the round trip is exact.
		File extrait = XmlUtils.UnZipXml(zip.getPath(), sortie.toString(), erreurs);
		assertEquals(sortie.resolve(NOM_V111).toFile(), extrait);
		assertArrayEquals(Files.readAllBytes(Paths.get(xml)), Files.readAllBytes(extrait.toPath()));
		assertTrue(erreurs.isEmpty());
	}

	@Test
	void copierFichierCopieOuSignaleLAbsence() throws Exception {
		List<String> erreurs = new ArrayList<>();
		File source = new File(ecrire(NOM_V2, exemple(NOM_V2))), copie = rep.resolve("copie.xml").toFile();
		assertTrue(XmlUtils.copierFichier(source, copie, erreurs));
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copie.toPath()));
		File absent = rep.resolve("absent.xml").toFile();
		// A missing source gives false and exactly one error naming its path.
		assertFalse(XmlUtils.copierFichier(absent, rep.resolve("copie2.xml").toFile(), erreurs));
		assertEquals(1, erreurs.size());
		assertTrue(erreurs.get(0).contains(absent.getPath()));
	}

	@Test
	void lireFichierXMLRejetteUnXmlMalForme() throws Exception {
		List<String> erreurs = new ArrayList<>();
		// Renaming a closing tag makes the XML malformed: both readers return null and add JG909
		// once each.
		String v111 = ecrire(NOM_V111, exemple(NOM_V111).replace("</LineCount>", "</Line>"));
		assertNull(XmlUtils.lireFichierXML(ctxV111, v111, XSD_V111, erreurs, "V111"));
		String v2 = ecrire(NOM_V2, exemple(NOM_V2).replace("</LineCount>", "</Line>"));
		assertNull(XmlUtils.lireFichierXMLV2(ctxV2, v2, XSD_V2, erreurs, "V2"));
		assertEquals(List.of("JG909", "JG909"), codes(erreurs));
	}

	@Test
	void lireFichierXMLRejetteUnDocumentNonConformeAuSchema() throws Exception {
		List<String> erreurs = new ArrayList<>();
		String v111 = ecrire(NOM_V111, exemple(NOM_V111).replace("<LineCount>2</LineCount>", "<LineCount>2</LineCount><Inconnu/>"));
		assertNull(XmlUtils.lireFichierXML(ctxV111, v111, XSD_V111, erreurs, "V111"));
		verifierErreursSchema(erreurs, 17);
		erreurs.clear();
		String v2 = ecrire(NOM_V2, exemple(NOM_V2).replace("<LineCount>2</LineCount>", ""));
		assertNull(XmlUtils.lireFichierXMLV2(ctxV2, v2, XSD_V2, erreurs, "V2"));
		verifierErreursSchema(erreurs, 20);
		// Un schéma introuvable ne laisse pas passer le document sans validation.
		assertNull(XmlUtils.lireFichierXML(ctxV111, v111, "absent.XSD", erreurs, "V111"));
		assertNull(XmlUtils.lireFichierXMLV2(ctxV2, v2, "absent.XSD", erreurs, "V2"));
	}

	/** JGXXX d'abord, puis les erreurs situées, la première à la ligne attendue. */
	static void verifierErreursSchema(List<String> erreurs, int ligne) {
		// JGXXX comes first; each later entry must carry a Line:Col[line:column] position.
		assertEquals("JGXXX", codes(erreurs).get(0));
		assertTrue(erreurs.size() > 1);
		assertTrue(erreurs.get(1).startsWith("Line:Col[" + ligne + ":"), erreurs.get(1));
		erreurs.subList(1, erreurs.size()).forEach(e -> assertTrue(e.matches("Line:Col\\[\\d+:\\d+\\]:.+"), e));
	}

	@Test
	void lireFichierXMLRejetteUnNomDifferentDeLIdentification() throws Exception {
		List<String> erreurs = new ArrayList<>();
		// The example reads only under its own name (_001 or _002); saved as _009 or _008 it
		// differs from the identification and gives JG929 each.
		assertNull(lireV111("SIMOC_EDE_056IPG_20241115_009.xml", erreurs));
		assertNull(lireV2("SIMOC_EDE_056IPG_20241115_008.xml", erreurs));
		assertEquals(List.of("JG929", "JG929"), codes(erreurs));
	}

	@Test
	void lireFichierXMLV2SignaleJG920PourUneRacineInconnueDuContexte() throws Exception {
		List<String> erreurs = new ArrayList<>();
		// A V1.1 document read with the V2 context and XSD gives JG920 alone, with no schema error
		// after it.
		assertNull(XmlUtils.lireFichierXMLV2(ctxV2, ecrire(NOM_V111, exemple(NOM_V111)), XSD_V2, erreurs, "V2"));
		assertEquals(List.of("JG920"), codes(erreurs));
	}

	@Test
	void unZipXmlRejetteLesZipNonConformes() throws Exception {
		List<String> erreurs = new ArrayList<>();
		byte[] xml = exemple(NOM_V111).getBytes(ISO_8859_1);
		// Four rejected cases in turn: two entries, an entry name that differs from the zip name,
		// an empty file, and a zip cut to half its size; the first two also extract nothing.
		assertNull(XmlUtils.UnZipXml(zipper("SIMOC_A.zip", xml, "SIMOC_A.xml", "SIMOC_B.xml"), rep.toString(), erreurs));
		assertFalse(Files.exists(rep.resolve("SIMOC_A.xml")));
		assertNull(XmlUtils.UnZipXml(zipper("SIMOC_C.zip", xml, "SIMOC_D.xml"), rep.toString(), erreurs));
		assertFalse(Files.exists(rep.resolve("SIMOC_D.xml")));
		assertNull(XmlUtils.UnZipXml(ecrire("SIMOC_E.zip", ""), rep.toString(), erreurs));
		Path tronque = Paths.get(zipper("SIMOC_F.zip", xml, "SIMOC_F.xml"));
		Files.write(tronque, Arrays.copyOf(Files.readAllBytes(tronque), (int) Files.size(tronque) / 2));
		assertNull(XmlUtils.UnZipXml(tronque.toString(), rep.toString(), erreurs));
		// The first three cases give fixed messages in that order, while the truncated zip gives a
		// fourth message built from the exception class name.
		assertEquals(List.of("Le fichier .zip contient plus d'un fichier",
				"Le nom du fichier décompressé est différent du fichier .zip",
				"Le fichier est vide ou n'est pas un fichier .zip valide."), erreurs.subList(0, 3));
		assertEquals(4, erreurs.size());
		assertTrue(erreurs.get(3).matches("(Zip|IO)Exception : .+"), erreurs.get(3));
	}
}
