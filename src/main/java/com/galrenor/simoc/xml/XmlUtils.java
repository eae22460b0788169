/*
 * Reads notification XML files into JAXB objects for two schema versions, optionally validating
 * them against an XSD, and writes such objects back as formatted ISO-8859-1 XML. Helper methods
 * pre-check files before reading: line endings and character range inside element values, which
 * schema version a file names, a single-file zip wrapper, copying and the expected file-name
 * pattern. Most methods report problems by appending messages to a caller-supplied list rather
 * than throwing, and return null or false on failure. The two read methods share the static
 * erreursXsd list with the validation handler they install, and each read resets it before use.
 */
package com.galrenor.simoc.xml;

import com.galrenor.simoc.xmlObject.NotificationMouvementLotOvinCaprin;
import com.galrenor.simoc.xmlObject.ObjectFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.bind.ValidationEventLocator;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * All members are static; the class keeps no state besides erreursXsd.
 */
public class XmlUtils {
	
    /**
     * Filled by the validation handler of the last read and inspected by that same read after
     * unmarshalling; being static, it is one list for both read methods.
     */
    static List<String> erreursXsd = null;

	/**
	 * Cette Méthode permet de lire un fichier XML et de le transformer en objet JAVA Version 1.1
	 * 
	 * @param jaxbCtx
	 * @param nomFichier
	 * @param fichierXSD
	 * @param erreurs
	 * @param versionSchemaReference 
	 * @return
	 */
	public static NotificationMouvementLotOvinCaprin lireFichierXML(JAXBContext jaxbCtx, String nomFichier,
			String fichierXSD, List<String> erreurs, String versionSchemaReference) {
		
		// Stays null, and is returned as null, whenever reading, validation or the identification
		// check fails.
		NotificationMouvementLotOvinCaprin po =null;
		try {
			
			// Reset on every call so messages from a previous file never count against this one.
			erreursXsd= new ArrayList<String>();

      Unmarshaller u = jaxbCtx.createUnmarshaller();
      // With no XSD path the unmarshaller has no schema, the handler is never installed and
      // erreursXsd stays empty, so only structural errors can be reported.
      if (fichierXSD != null && !fichierXSD.equals("")){
	      SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
	      Schema schema;
	      try {
	        schema = sf.newSchema(new File(fichierXSD));
	        u.setSchema(schema);
	        // Returning true lets unmarshalling go on after each error, so every schema error is
	        // collected instead of only the first; warnings are skipped. An entry looks like
	        // "Line:Col[12:5]:" followed by the parser message.
	        u.setEventHandler(new ValidationEventHandler() {
						@Override
	          public boolean handleEvent(ValidationEvent ve) {
              if (ve.getSeverity() != ValidationEvent.WARNING) {
                ValidationEventLocator vel = ve.getLocator();
                erreursXsd.add("Line:Col["+
                    vel.getLineNumber()+":"+
                    vel.getColumnNumber()+
                    "]:"+ve.getMessage());
              }
              return true;
	        }
	      });
	      } catch (SAXException se) {
	        System.out.println("Unable to validate due to following error.");
	        se.printStackTrace();
	        // The rethrown exception lands in the outer SAXException catch, which only prints it:
	        // nothing is added to erreurs and null is returned.
	        throw se;
	      }
      }
      // Lecture sans résolution des entités externes
      SAXParserFactory spf = SAXParserFactory.newInstance();
      // JAXB binds elements by namespace, so the SAX reader must report namespaces.
      spf.setNamespaceAware(true);
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      JAXBElement<?> poElement;
      try (InputStream fichier = new FileInputStream(nomFichier)) {
        SAXSource source = new SAXSource(spf.newSAXParser().getXMLReader(), new InputSource(fichier));
        // The root element comes back wrapped in a JAXBElement, whose value is the notification
        // object.
        poElement = (JAXBElement<?>) u.unmarshal(source);
      }
      po = (NotificationMouvementLotOvinCaprin) poElement.getValue();
      
      // Schema errors are reported as one generic code followed by each detail line, and the
      // object is discarded even though it was built.
      if (erreursXsd!= null && !erreursXsd.isEmpty()){
	      erreurs.add(MsgErr.getMsgErr("JGXXX",versionSchemaReference));
	      erreurs.addAll(erreursXsd);
        po = null;
      } 
      // JG929 - Identifiant du mouvement différent de celui du nom du fichier.
      if (po != null && !po.getIdentification().equals(new File(nomFichier).getName()))
      {
      	// The identification must equal the file's bare name including its extension: a file at
      	// "in/X.xml" requires identification "X.xml".
      	erreurs.add(MsgErr.getMsgErr("JG929",versionSchemaReference));
      	po = null;
      }
		} catch (JAXBException e) {
			// Only parse failures get JG909 here; any other JAXB failure adds nothing to erreurs
			// and just returns null.
			if (e.getLinkedException() instanceof SAXParseException) {
				// JG909 - Document XML structurellement non valide
				erreurs.add(MsgErr.getMsgErr("JG909",versionSchemaReference));
			}
		} catch (IOException e) {
			// I/O and parser-setup failures are only printed, so the caller sees null with no new
			// message in erreurs.
			System.err.println(e.getMessage());
		} catch (ParserConfigurationException e) {
			System.err.println(e.getMessage());
		} catch (SAXException e) {
			System.err.println(e.getMessage());
		}
		
	return po;
	}

	/**
	 * Cette Méthode permet de lire un fichier XML et de le transformer en objet JAVA Version 2.0
	 * 
	 * @param jaxbCtx
	 * @param nomFichier
	 * @param fichierXSD
	 * @param erreurs
	 * @param versionSchemaReference 
	 * @return
	 */
	public static fr.caltaren.simoc.xmlObject.V2.NotificationMouvementLotOvinCaprin lireFichierXMLV2(JAXBContext jaxbCtx, String nomFichier,
			String fichierXSD, List<String> erreurs, String versionSchemaReference) {
		// Same flow as lireFichierXML, bound to the version 2 notification class.
		fr.caltaren.simoc.xmlObject.V2.NotificationMouvementLotOvinCaprin po = null;
		try {
			
			erreursXsd= new ArrayList<String>();

      Unmarshaller u = jaxbCtx.createUnmarshaller();
      if (fichierXSD != null && !fichierXSD.equals("")){
	      SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
	      Schema schema;
	      try {
	        schema = sf.newSchema(new File(fichierXSD));
	        u.setSchema(schema);
	        u.setEventHandler(new ValidationEventHandler() {
						@Override
	          public boolean handleEvent(ValidationEvent ve) {
              if (ve.getSeverity() != ValidationEvent.WARNING) {
                ValidationEventLocator vel = ve.getLocator();
                erreursXsd.add("Line:Col["+
                    vel.getLineNumber()+":"+
                    vel.getColumnNumber()+
                    "]:"+ve.getMessage());
              }
              return true;
	        }
	      });
	      } catch (SAXException se) {
	        System.out.println("Unable to validate due to following error.");
	        se.printStackTrace();
	        throw se;
	      }
      }
      // Lecture sans résolution des entités externes
      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setNamespaceAware(true);
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      JAXBElement<?> poElement;
      try (InputStream fichier = new FileInputStream(nomFichier)) {
        SAXSource source = new SAXSource(spf.newSAXParser().getXMLReader(), new InputSource(fichier));
        poElement = (JAXBElement<?>) u.unmarshal(source);
      }
       po = (fr.caltaren.simoc.xmlObject.V2.NotificationMouvementLotOvinCaprin) poElement.getValue();
      
      if (erreursXsd!= null && !erreursXsd.isEmpty()){
	      erreurs.add(MsgErr.getMsgErr("JGXXX",versionSchemaReference));
	      erreurs.addAll(erreursXsd);
        po = null;
      } 
      // JG929 - Identifiant du mouvement différent de celui du nom du fichier.
      if (po != null && !po.getIdentification().equals(new File(nomFichier).getName()))
      {
      	erreurs.add(MsgErr.getMsgErr("JG929",versionSchemaReference));
      	po = null;
      }
		} catch (JAXBException e) {
			if (e.getLinkedException() instanceof SAXParseException) {
				// JG909 - Document XML structurellement non valide
				erreurs.add(MsgErr.getMsgErr("JG909",versionSchemaReference));
			} else {
				// Unlike the 1.1 reader, any JAXB failure that is not a parse error is still
				// reported, as JG920.
				erreurs.add(MsgErr.getMsgErr("JG920",versionSchemaReference));
				
			}
		} catch (IOException e) {
			System.err.println(e.getMessage());
		} catch (ParserConfigurationException e) {
			System.err.println(e.getMessage());
		} catch (SAXException e) {
			System.err.println(e.getMessage());
		}
		
	return po;
	}

	/**
	 * Cette fonction écrit un objet XML de la version 1.1 dans un fichier 
	 * 
	 * @param jaxbCtx
	 * @param mvtOC
	 * @param nomFichier
	 */
	public static void ecrireFichierXML(JAXBContext jaxbCtx, NotificationMouvementLotOvinCaprin mvtOC,
			String nomFichier) {
		try {
			// Built as space-separated namespace and file-name pairs, which the marshaller writes
			// as the xsi:schemaLocation attribute of the root element.
			String schemaLocation = "";
			
			schemaLocation = schemaLocation + "urn:fr:agri:elevage:codelist:FarmCategory:1 FarmCategory.XSD ";
			schemaLocation = schemaLocation + "urn:fr:agri:elevage:codelist:OCAnomalyCode:1 OCAnomalyCode.XSD ";
			schemaLocation = schemaLocation + "urn:fr:agri:elevage:codelist:OCRegistrationIdentifiantType:1 OCRegistrationIdentifiantType.XSD ";
			schemaLocation = schemaLocation + "urn:fr:agri:elevage:codelist:NumberPlateCountryCode:1 NumberPlateCountryCode.XSD ";
			schemaLocation = schemaLocation + "http://www.inst-elevage.asso.fr/XML/Schema  XMLNotificationOvinCaprinV111.XSD";

			// Création de l'objet valide
			JAXBElement<NotificationMouvementLotOvinCaprin> poElement = new ObjectFactory().createNotificationMouvementOvinCaprin(mvtOC);

			// Création du flux de sortie XML
			Marshaller m = jaxbCtx.createMarshaller();
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			m.setProperty(Marshaller.JAXB_SCHEMA_LOCATION, schemaLocation);
			// Sets both the encoding declared in the XML header and the byte encoding actually
			// written.
			m.setProperty(Marshaller.JAXB_ENCODING, "ISO-8859-1");
			// An existing file with this name is overwritten.
			try (FileOutputStream fo = new FileOutputStream(nomFichier)) {
				// Ecriture XML
				m.marshal(poElement, fo);
				fo.flush();
			}
		} catch (JAXBException e) {
			// Failures are only printed; with a void return the caller cannot tell whether the
			// file was written.
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Cette fonction écrit un objet XML de la version 2.0 dans un fichier 
	 * 
	 * @param jaxbCtx
	 * @param mvtOC
	 * @param nomFichier
	 */
	public static void ecrireFichierXMLV2(JAXBContext jaxbCtx, fr.caltaren.simoc.xmlObject.V2.NotificationMouvementLotOvinCaprin mvtOC,
			String nomFichier) {
		try {
			// Same as ecrireFichierXML with three extra code lists and the version 2 main schema;
			// the last pair is the exact text rechercherSchemaReference looks for.
			String schemaLocation = "";
			
			schemaLocation = schemaLocation + "urn:fr:agri:elevage:codelist:FarmCategory:1 FarmCategory.XSD ";
			schemaLocation = schemaLocation + "urn:fr:agri:elevage:codelist:OCAnomalyCode:1 OCAnomalyCode.XSD ";
			schemaLocation = schemaLocation + "urn:fr:agri:elevage:codelist:OCRegistrationIdentifiantType:1 OCRegistrationIdentifiantType.XSD ";
			schemaLocation = schemaLocation + "urn:fr:agri:elevage:codelist:NumberPlateCountryCode:1 NumberPlateCountryCode.XSD ";
			schemaLocation = schemaLocation + "urn:fr:agri:elevage:codelist:CodePaysAnimal:1 CodePaysAnimal.XSD ";
			schemaLocation = schemaLocation + "urn:fr:agri:elevage:codelist:CauseEntreeOC:1 CauseEntreeOC.XSD ";
			schemaLocation = schemaLocation + "urn:fr:agri:elevage:codelist:CauseSortieOC:1 CauseSortieOC.XSD ";
			schemaLocation = schemaLocation + "http://www.idele.fr/XML/Schema XMLNotificationOvinCaprinV2.XSD";

			// Création de l'objet valide
			JAXBElement<fr.caltaren.simoc.xmlObject.V2.NotificationMouvementLotOvinCaprin> poElement = new fr.caltaren.simoc.xmlObject.V2.ObjectFactory().createNotificationMouvementOvinCaprin(mvtOC);

			// Création du flux de sortie XML
			Marshaller m = jaxbCtx.createMarshaller();
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			m.setProperty(Marshaller.JAXB_SCHEMA_LOCATION, schemaLocation);
			m.setProperty(Marshaller.JAXB_ENCODING, "ISO-8859-1");
			try (FileOutputStream fo = new FileOutputStream(nomFichier)) {
				// Ecriture XML
				m.marshal(poElement, fo);
				fo.flush();
			}
		} catch (JAXBException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when the file has no carriage return, no element value with a character
	 * outside 32 to 126, and, for "V2", no value made only of spaces. Each failed rule adds its
	 * own message to erreurs.
	 */
	public static boolean ControlerCodeASCII(String nomFichier, List<String> erreurs, String versionSchemaReference){
		boolean resultat = false;
		int pos=0;
		String balisePrecedente="";
		int posFinPrecedente=0;
		File f = new File(nomFichier);
		if (f.exists() && f.isFile() && f.canRead() && f.length()>0){
			FileReader fr;
			try {
				int c=0;
				long nbCar=0;
				boolean lineFeedOk=true;
				fr = new FileReader(f);
				// First pass counts decoded characters and flags any carriage return (13). The
				// count guard stops reading once more characters than the file's byte length have
				// been read, which leaves c different from -1.
				while ((c=fr.read()) != -1 && nbCar<=f.length()){
					nbCar++;
					if (c==13){
						lineFeedOk= false;
					}
				}
				fr.close();
				//JG971 - Fin de ligne au format Windows non autorisée. La fin de ligne doit être au format Unix.
				if (!lineFeedOk){
					erreurs.add(MsgErr.getMsgErr("JG971",versionSchemaReference));
				}
				// c is -1 only if the first pass reached the end normally; otherwise the JG972
				// branch runs and the result stays false.
				if (c == -1){
					boolean horsPlage=false;
					boolean uniquementEspace=false;
					BufferedReader br = new BufferedReader(new FileReader(f));
					String ligne = null;
					while( (ligne=br.readLine()) != null){
						// Tag tracking restarts on every line, so only values whose opening and
						// closing tags sit on the same line are checked.
						pos=0;
						balisePrecedente="";
						posFinPrecedente=0;
						// split drops trailing empty strings, so this counts the "<" characters
						// that have text after them; the loop visits that many tags.
						int nombreCaracteresDebutBalise = ligne.split("<").length-1;
						int nombreCaracteresFinBalise = ligne.split(">").length-1;
						if (nombreCaracteresFinBalise > 0){
							for (int i = 0; i < nombreCaracteresDebutBalise; i++) {
								// The first search starts at 0; later ones start just after the
								// previous ">" (pos is posFin-1).
								int posDebut=ligne.indexOf("<", pos==0?pos:pos+1);
								int posFin=ligne.indexOf(">", posDebut)+1;
								// A "<" with no ">" after it on this line is not a tag.
								if (posDebut < 0 || posFin == 0) break;
								String balise=ligne.substring(posDebut, posFin);
								// A tag equal to the previous one once its "/" is removed closes
								// the element, so the text between them is its value. For
								// "<Nom>ABC</Nom>" the first tag ends at 5, the second starts at 8
								// and the value is "ABC".
								if (balise.replace("/", "").equals(balisePrecedente)){
									String valeurBalise=ligne.substring(posFinPrecedente, posDebut);
									// Also matches an empty value such as "<Nom></Nom>".
									if (valeurBalise.matches("^[ ]*$")){
										uniquementEspace=true;
									}
									// c is reused as the index here; its end-of-file value was
									// already checked above.
									for (c = 0 ; c < valeurBalise.length() ; c++ ){ 
										if (valeurBalise.charAt(c) < 32 || valeurBalise.charAt(c) > 126){
											horsPlage = true;
											break;
										}
									}
								}
								pos=posFin-1;
								balisePrecedente=balise;
								posFinPrecedente=posFin;
							}
						}
					}
					br.close();
					
					//JG906 - Document contenant des caractères non autorisés
					if (horsPlage){
						erreurs.add(MsgErr.getMsgErr("JG906",versionSchemaReference));
					}
					// JG141 - Balise vide. Cet élément ne doit pas être composé uniquement d'espaces.
					if ("V2".equals(versionSchemaReference) && uniquementEspace){
						erreurs.add(MsgErr.getMsgErr("JG141",versionSchemaReference));
					}						
					if (lineFeedOk  && !horsPlage && (!"V2".equals(versionSchemaReference) || !uniquementEspace) ){
						resultat=true;
					}
				} else {
					// Plus de caractères lus que la taille du fichier
					erreurs.add(MsgErr.getMsgErr("JG972",versionSchemaReference));	
				}
			} catch (FileNotFoundException e) {
				System.err.println(e.getMessage());
			} catch (IOException e) {
				System.err.println(e.getMessage());
			}
		} else {
			// A missing, unreadable, non-regular or zero-length file is reported here and returns
			// false.
			erreurs.add("Le fichier "+nomFichier+" est invalide. Vérifier qu'il existe bien et qu'il ne soit pas vide.");
		}
		return resultat;
	}
	
	/**
	 * Scans lines until one names a known schema and returns "V111" or "V2"; returns "" if none
	 * matches or the file cannot be read.
	 */
	public static String rechercherSchemaReference(String nomFichier, List<String> erreurs){
		String schemaReferenceFichier= "";
		File f = new File(nomFichier);
		if (f.exists() && f.isFile() && f.canRead() && f.length()>0){
			try (BufferedReader br = new BufferedReader(new FileReader(f))) {
				String ligne = null;
				while( (ligne=br.readLine()) != null){
					// The 1.1 test matches the schema file name alone, while the version 2 test
					// needs the namespace and file name separated by exactly one space, as
					// ecrireFichierXMLV2 writes them.
					if (ligne.contains("XMLNotificationOvinCaprinV111.XSD")){
						schemaReferenceFichier="V111";
						break;
					} else if (ligne.contains("http://www.idele.fr/XML/Schema XMLNotificationOvinCaprinV2.XSD")){
						schemaReferenceFichier="V2";
						break;
					} else {
						schemaReferenceFichier="";
					}
				}
			} catch (FileNotFoundException e) {
				System.err.println(e.getMessage());
			} catch (IOException e) {
				System.err.println(e.getMessage());
			}
		} else {
			erreurs.add("Le fichier "+nomFichier+" est invalide. Vérifier qu'il existe bien et qu'il ne soit pas vide.");
		}
		return schemaReferenceFichier;
	}
		
	/**
	 * Overwrites the file with one message per line, using the platform line separator.
	 */
	public static void EcrireFichierLog(String nomFichier, List<String> erreurs){
		try {
			BufferedWriter f = new BufferedWriter(new FileWriter(nomFichier));
			for (String string : erreurs) {
				f.write(string);
				f.newLine();
			}
			f.flush();
			f.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Extracts the first entry of the archive into repDest and returns it, or returns null once an
	 * error has been added to erreurs. The entry must have the zip's name apart from the last four
	 * characters: "SIMOC_X.zip" may only contain "SIMOC_X.xml".
	 */
	public static File UnZipXml(String nomFichier, String repDest, List<String> erreurs){
		final int BUFFER = 2048;
		File fi=null,fo=null;
		int nbFichier=0;
		try {
			BufferedOutputStream dest = null;
			fi = new File(nomFichier);
			FileInputStream fis = new FileInputStream(fi);
			ZipInputStream zis = new ZipInputStream(
					new BufferedInputStream(fis));
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				nbFichier++;
				if (nbFichier<=1){
					int count;
					byte data[] = new byte[BUFFER];
					// write the files to the disk
					fo=new File(repDest+"/"+entry.getName());
					// Both names lose their last four characters as an extension; a name shorter
					// than four characters throws, which the generic catch reports as "Exception :
					// ...".
					String fiName=fi.getName().substring(0,fi.getName().length()-4);
					String foName=fo.getName().substring(0,fo.getName().length()-4);
					// Le fichier extrait doit rester dans le répertoire de destination
					String repDestCanonique = new File(repDest).getCanonicalPath() + File.separator;
					if (fiName.equals(foName) && fo.getCanonicalPath().startsWith(repDestCanonique)){
						FileOutputStream fos = new FileOutputStream(fo);
						dest = new BufferedOutputStream(fos, BUFFER);
						// read returns -1 at the end of the current entry, not the end of the
						// archive.
						while ((count = zis.read(data, 0, BUFFER)) != -1) {
							dest.write(data, 0, count);
						}
						dest.flush();
						dest.close();
					} else {
						if (erreurs != null){
							erreurs.add("Le nom du fichier décompressé est différent du fichier .zip");
							fo=null;
							break;
						}
					}
				} else {
					// A second entry means the archive is rejected, so the file already extracted
					// from the first entry is deleted.
					if (fo!=null){
						fo.delete();
					}
					if (erreurs != null){
						erreurs.add("Le fichier .zip contient plus d'un fichier");
						fo=null;
						break;
					}
				}
			}
			zis.close();
			// No entry at all means the stream was empty or not a zip archive.
			if (nbFichier==0 && erreurs != null){
				erreurs.add("Le fichier est vide ou n'est pas un fichier .zip valide.");
				fo=null;
			}
		} catch (ZipException ze) {
			if (erreurs != null){
				erreurs.add("ZipException : "+ze.getMessage());
				fo=null;
			}
		} catch (IOException io) {
			if (erreurs != null){
				erreurs.add("IOException : "+io.getMessage());
				fo=null;
			}
		} catch (Exception e) {
			if (erreurs != null){
				// Reports the cause's message when there is one, since wrapping exceptions often
				// carry the useful text there.
				erreurs.add("Exception : "+(e.getCause() != null ? e.getCause() : e).getMessage());
				fo=null;
			}
		} 
		return fo;
	}

	/**
	 * Compresses one file into repDest under its name with the last four characters replaced by
	 * ".zip", as a single deflated entry named as the source file. "SIMOC_X.xml" gives
	 * "SIMOC_X.zip" holding "SIMOC_X.xml", which is what UnZipXml accepts.
	 */
	public static File ZipXml(String nomFichier, String repDest, List<String> erreurs){
		final int BUFFER = 2048;
		File fo=null;
		try {
			int count;
			File fi = new File(nomFichier);
			// write the files to the disk
			// Le nom du fichier Zip doit avoir le même nom que le 
			// fichier à compresser.
			fo=new File(repDest, 
					fi.getName().substring(0, fi.getName().length()-4)+".zip");
			FileOutputStream dest = new FileOutputStream(fo);
			ZipOutputStream out = new ZipOutputStream(
					new BufferedOutputStream(dest));
			out.setMethod(ZipOutputStream.DEFLATED);
			byte data[] = new byte[BUFFER];
			FileInputStream fis = new FileInputStream(fi);
			BufferedInputStream origin = new BufferedInputStream(fis, BUFFER);
			ZipEntry entry = new ZipEntry(fi.getName());
			out.putNextEntry(entry);
			while ((count = origin.read(data, 0, BUFFER)) != -1) {
				out.write(data, 0, count);
			}
			origin.close();
			out.flush();
			// Closing writes the archive's central directory; without it the zip cannot be read
			// back.
			out.close();
		} catch (ZipException ze) {
			if (erreurs != null){
				erreurs.add("ZipException : "+ze.getMessage());
				fo=null;
			}
		} catch (IOException io) {
			if (erreurs != null){
				erreurs.add("IOException : "+io.getMessage());
				fo=null;
			}
		} catch (Exception e) {
			if (erreurs != null){
				erreurs.add("Exception : "+(e.getCause() != null ? e.getCause() : e).getMessage());
				fo=null;
			}
		} 
		return fo;
	}
	
	/**
	 * Copies byte for byte, overwriting dtFile, and returns true only after the whole content was
	 * written; failures add the exception message when erreurs is non-null.
	 */
	public static boolean copierFichier(File srFile, File dtFile, List<String> erreurs){
		boolean resultat=false;
		try (InputStream in = new FileInputStream(srFile);
				OutputStream out = new FileOutputStream(dtFile)) {
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			// Reached only if every read and write succeeded.
			resultat=true;
		} catch (FileNotFoundException ex) {
			if (erreurs != null){
				erreurs.add(ex.getMessage());
			}
		} catch (IOException e) {
			if (erreurs != null){
				erreurs.add(e.getMessage());
			}
		}
		
		return resultat;
	}
	
	/**
	 * Expects "SIMOC_" then four underscore-separated parts (type, identifier, a valid yyyyMMdd
	 * date, three digits) before the extension. For example "SIMOC_EDE_A1BIPG_" plus a date plus
	 * "_007.xml" gives type "EDE", identifier "A1BIPG" and counter "007".
	 */
	public static boolean formatNomFichierValide(String nomFichier, String extension){
		boolean resultat=false;
		if (nomFichier.startsWith("SIMOC_") && nomFichier.endsWith(extension)){
			// Cuts at the first occurrence of the extension, so the parts are taken from the text
			// between "SIMOC_" and it.
			String[] elements=nomFichier.substring(6, nomFichier.indexOf(extension)).split("_");
			 if (elements.length == 4 && 
					 isDate(elements[2], "yyyyMMdd") &&
					 elements[3].matches("^[0-9]{3}$")){
				 // Each type has its own identifier rule; a type not listed here leaves the result
				 // false.
				 if (elements[0].equals("EDE")){
					 if (elements[1].matches("^[0-9a-zA-Z]{3}IPG$") || elements[1].matches("^[0-9a-zA-Z]{3}ARS$")){
						 resultat = true;
					 }
				 } else if (elements[0].equals("EXPL")){
					if (elements[1].matches("^FR[0-9]{8}$")){
						 resultat = true;
					}							
				} else if (elements[0].equals("ABAT")){
					if (elements[1].matches("^FR[0-9a-zA-Z]{7,8}$")){
						 resultat = true;
					}							
				} else if (elements[0].equals("DELEG")){
					if (elements[1].matches("^FR[0-9a-zA-Z]{9}$")){
						 resultat = true;
					}							
				}
			 }
		}
		 
		return resultat;
	}
	
	/**
	 * Parses, formats the result back and compares it with the input. This rejects text the
	 * lenient parser accepts: the 31st of a 30-day month rolls over to the 1st of the next month,
	 * so the reformatted text differs, and trailing characters after a valid date are dropped.
	 */
	public static boolean isDate(String data, String pattern) {
		if (data != null && !data.equals("")){
			SimpleDateFormat formatter = new SimpleDateFormat(pattern);
			Date date = null;
			try {
				date = formatter.parse(data);
			} catch (ParseException e) {
				return false;
			}
			String dateReverse = formatter.format(date);
			return data.equals(dateReverse);
		} else {
			// Null or empty input is never a date.
			return false;
		}
	}
}
