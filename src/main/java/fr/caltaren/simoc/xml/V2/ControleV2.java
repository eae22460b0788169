/*
 * Validates a parsed notification of sheep and goat lot movements and records each problem found,
 * either as a coded anomaly on the event it concerns or as a header message in a list the caller
 * supplies. VerifierCoherence is the entry point: it stores the file's creation date in a static
 * field, checks the header and the issuer/owner pairing, runs the common checks on every collecte
 * and oriented circulation, adds circulation-specific checks to created events, then counts
 * anomalies to decide whether the file is rejected. Every event anomaly goes through
 * gestionAnomalie, which merges repeats of one code for one exploitation into a single entry. A
 * static initializer loads, from two resource bundles, the emitter codes still within their end
 * date and the creator codes each emitter may use. PreparerReponse then turns the same object into
 * a reply by swapping the parties and stamping a new creation time.
 */
package fr.caltaren.simoc.xml.V2;

import com.galrenor.simoc.xml.MsgErr;
import com.galrenor.simoc.xml.Utils;

import fr.caltaren.simoc.xmlObject.V2.Adresse;
import fr.caltaren.simoc.xmlObject.V2.Anomalie;
import fr.caltaren.simoc.xmlObject.V2.Chargement;
import fr.caltaren.simoc.xmlObject.V2.CirculationOrienteeChargement;
import fr.caltaren.simoc.xmlObject.V2.CirculationOrienteeDechargement;
import fr.caltaren.simoc.xmlObject.V2.CodeAcquisition;
import fr.caltaren.simoc.xmlObject.V2.CodeActionEvenement;
import fr.caltaren.simoc.xmlObject.V2.CodeEspece;
import fr.caltaren.simoc.xmlObject.V2.Collecte;
import fr.caltaren.simoc.xmlObject.V2.Dechargement;
import fr.caltaren.simoc.xmlObject.V2.Destination;
import fr.caltaren.simoc.xmlObject.V2.DetailAnomalie;
import fr.caltaren.simoc.xmlObject.V2.Immatriculation;
import fr.caltaren.simoc.xmlObject.V2.NotificationMouvementLotOvinCaprin;
import fr.caltaren.simoc.xmlObject.V2.NumeroAnimal;
import fr.caltaren.simoc.xmlObject.V2.OCAnomalyCodeType;
import fr.caltaren.simoc.xmlObject.V2.OCRegistrationIdentifiantTypeType;
import fr.caltaren.simoc.xmlObject.V2.Organisation;
import fr.caltaren.simoc.xmlObject.V2.OrganisationTransport;
import fr.caltaren.simoc.xmlObject.V2.Party;
import fr.caltaren.simoc.xmlObject.V2.Personne;
import fr.caltaren.simoc.xmlObject.V2.Provenance;
import fr.caltaren.simoc.xmlObject.V2.Registration;
import fr.caltaren.simoc.xmlObject.V2.TypeIdentifiantNumeroAnimal;
import fr.caltaren.simoc.xmlObject.V2.Validation;
import fr.caltaren.simoc.xmlObject.V2.Vehicule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class ControleV2 {
	/**
	 * Base name of the resource bundle whose keys are emitter codes and whose values are
	 * comma-separated lists of creator codes; the static initializer reads it through
	 * ResourceBundle.getBundle.
	 */
	private final static String FILE_NAME = "codes-references";
	/**
	 * Base name of the bundle that gives, for the same keys, an end date in dd/MM/yyyy form; a key
	 * with no entry here has no end date.
	 */
	private final static String FILE_NAME_FIN_HABILTATION = "codes-references-fin-habilitation";
	/**
	 * The TYPE_ values are compared with Registration identifier type strings for the issuer and
	 * owner; TYPE_BDNI and TYPE_BPOVINFOS are also compared with immatriculation type strings in
	 * the party checks.
	 */
	private final static String TYPE_BELVR = "BELVR";
	private final static String TYPE_BOPAV = "BOPAV";
	private final static String TYPE_BLIPG = "BLIPG";
	private final static String TYPE_BDELG = "BDELG";
	private final static String TYPE_BNSIMOC = "BNSIMOC";
	private final static String TYPE_BDNI = "BDNI";
	private final static String TYPE_BNOVINFOS = "BNOVINFOS";
	private final static String TYPE_BPOVINFOS = "BPOVINFOS";
	/**
	 * The IMMA_ values are compared with Immatriculation type strings. IMMA_NUM_EXPLOIT is also
	 * used by gestionAnomalie to rebuild the exploitation immatriculation placed in an anomaly
	 * detail.
	 */
	private static final String IMMA_NUM_EXPLOIT = "NumeroExploitation";
	private static final String IMMA_NUM_AGREMENT = "NumeroAgrementSanitaire";
	private static final String IMMA_CODE_MOIPG = "CodeMOIPG";
	private static final String IMMA_NUM_DELEGATAIRE = "NumeroStructureDelegataire";
	private static final String IMMA_NUM_SIREN = "NumeroSIREN";
	private static final String IMMA_CERTIF_UE = "CertificatUE";
	private static final String IMMA_CERTIF_PAYS_TIERS = "CertificatPaysTiers";
	/**
	 * Actor categories are plain strings compared with the categorieActeur of chargements,
	 * dechargements, destinations and provenances; equals is used, so a value with spaces or
	 * leading zeros added does not match.
	 */
	private static final String CATEGORIE_ACTEUR_10 = "10";
	private static final String CATEGORIE_ACTEUR_31 = "31";
	private static final String CATEGORIE_ACTEUR_32 = "32";
	private static final String CATEGORIE_ACTEUR_34 = "34";
	private static final String CATEGORIE_ACTEUR_40 = "40";
	/**
	 * Only transport immatriculations of this type count for the J004 check in
	 * ControleOrganisationTransport.
	 */
	private static final String TYPE_NUM_DDSV = "NumeroDDSV";
	/**
	 * Transport identifier that is exempt from the uppercase alphanumeric format check.
	 */
	private static final String INCONNU = "INCONNU";
	/**
	 * Identifier required for, and only allowed with, a CertificatUE or CertificatPaysTiers
	 * immatriculation on a destination or provenance.
	 */
	private static final String ETRANGER = "ETRANGER";
	/**
	 * Exploitation identifier value that bypasses the national identifier format check but then
	 * requires address and person details.
	 */
	private static final String NUM_INEXISTANT = "Numero Inexistant";
	
	/**
	 * Creation date of the file being checked, stored by VerifierCoherence at the start of each
	 * call and read by ControleDate; being static, it is shared by all calls, so ControleDate
	 * compares against whichever file VerifierCoherence stored last.
	 */
	private static XMLGregorianCalendar dateCreation = null;
	/**
	 * Emitter codes kept by the static initializer; a BLIPG registration must be one of them or
	 * ControleRegistration adds JG996.
	 */
	private static List<String> codesEmetteur = null;
	/**
	 * Union of the creator codes of all kept emitters; a CodeMOIPG immatriculation outside it gets
	 * J086 from isImmatriculationOk.
	 */
	private static List<String> codesCreateur = null;
	/**
	 * Creator codes per kept emitter; ControleCreateurDestinataire uses it to require that a BLIPG
	 * issuer's event comes from one of its own creators.
	 */
	private static HashMap<String, List<String>> emmetteursCreateurs = null;
	
	static
	{
		// Loads the emitter and creator code tables once, when the class is first used; the two
		// HashSets remove duplicate codes before they are copied into the lists.
		codesEmetteur = new ArrayList<String>();
		codesCreateur = new ArrayList<String>();
		emmetteursCreateurs = new HashMap<String, List<String>>();
		HashSet<String> tmpEm = new HashSet<String>();
		HashSet<String> tmpCr = new HashSet<String>();
		ResourceBundle bundle = null;
		ResourceBundle bundleFinHabilitation = null;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		Date dateFinHabilitation = null;
		Date dateTraitement = null;
		
		try
		{
			String valeur = null;
			String[] codes = null;
			// Formatting then parsing the current date drops the time of day, so dateTraitement is
			// today at midnight and an end date equal to today still passes the <= test below.
			dateTraitement = sdf.parse(sdf.format(new Date()));
			bundle = ResourceBundle.getBundle(FILE_NAME);
			bundleFinHabilitation = ResourceBundle.getBundle(FILE_NAME_FIN_HABILTATION);
			
			for (Enumeration<String> keys = bundle.getKeys(); keys.hasMoreElements();)
			{
				String key = keys.nextElement();
				if (key != null)
				{
					dateFinHabilitation = null;
					try
					{
					// A key absent from the end-date bundle throws, as does a text that does not
					// parse as dd/MM/yyyy; both are swallowed and leave dateFinHabilitation null,
					// which treats the emitter as having no end date.
					dateFinHabilitation = sdf.parse(bundleFinHabilitation.getString(key));
					}
					catch (Exception e){}
					// An emitter is kept when it has no end date or when today is not after that
					// date; an end date earlier than today drops the key, its creator codes and
					// its map entry entirely.
					if (dateFinHabilitation == null || dateTraitement.compareTo(dateFinHabilitation) <= 0)
					{
						List<String> lstTmp = new ArrayList<String>();
						tmpEm.add(key);
						valeur = bundle.getString(key);
						// Codes are split on commas without trimming, so a value "A, B" gives "A"
						// and " B", the second keeping its leading space; an empty value gives one
						// empty code.
						codes = valeur.split(",");
						for (String code : codes)
						{
							tmpCr.add(code);
							lstTmp.add(code);
						}
						// Each kept emitter gets its own list in declaration order, while the flat
						// creator set merges codes shared by several emitters.
						emmetteursCreateurs.put(key, lstTmp);
					}
				}
			}
			// The flat lists are filled only after the loop ends, so an exception during the loop
			// leaves them empty even if some map entries were already added.
			codesEmetteur.addAll(tmpEm);
			codesCreateur.addAll(tmpCr);
		}
		catch (Exception e)
		{
			// When a bundle cannot be loaded, the lists stay empty and processing continues; every
			// BLIPG registration then gets JG996 and every CodeMOIPG immatriculation gets J086.
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs all checks on one notification and returns true only when the header list is empty and
	 * no event carries an anomaly. Header errors go into erreursEntete as messages; event
	 * anomalies are written into each event's Validation, and the total anomaly count is stored in
	 * nbEvtErreur with fichierRejete set when it is positive. nomFichier decides whether the file
	 * is checked as an incoming one, and dateV2depassee turns on the count-consistency checks J157
	 * to J160.
	 */
	public static boolean VerifierCoherence(NotificationMouvementLotOvinCaprin mvtOC , List<String> erreursEntete, String nomFichier, String versionSchemaReference,Boolean dateV2depassee)
	{
		int nbErr = 0;

		// The caller's list is emptied so it holds only this file's header messages.
		erreursEntete.clear();
		// Must come before ControleBalisesGenerales, because every ControleDate call made there
		// compares event dates against this value.
		dateCreation = mvtOC.getCreation();
		//Controle entete
		ControlerEntete(mvtOC,erreursEntete,nomFichier,versionSchemaReference);
		
		//Controle des balises generales
		ControleBalisesGenerales(mvtOC,versionSchemaReference,dateV2depassee);
		
		//Controle eligibilité des evenements
		if (mvtOC.getCirculationOrienteeChargement() != null && !mvtOC.getCirculationOrienteeChargement().isEmpty())
		{
			List<CirculationOrienteeChargement> lst = mvtOC.getCirculationOrienteeChargement();
			for (CirculationOrienteeChargement circulationOrienteeChargement : lst)
			{
				// The circulation-specific checks apply only to created events; other action codes
				// keep only the common checks already made in ControleBalisesGenerales, whose
				// Validation the specific checks reuse and extend.
				if (!CodeActionEvenement.CRE.equals(circulationOrienteeChargement.getCodeAction()))
				{
					continue;
				}
				//Controle du chargement
				ControlerCirculationOrienteeChargement(circulationOrienteeChargement,versionSchemaReference);
				
			}
			
		}
		if (mvtOC.getCirculationOrienteeDechargement() != null && !mvtOC.getCirculationOrienteeDechargement().isEmpty())
		{
			List<CirculationOrienteeDechargement> lst = mvtOC.getCirculationOrienteeDechargement();
			for (CirculationOrienteeDechargement circulationOrienteeDechargement : lst)
			{
				if (!CodeActionEvenement.CRE.equals(circulationOrienteeDechargement.getCodeAction()))
				{
					continue;
				}
				//Controle du dechargement
				ControlerCirculationOrienteeDechargement(circulationOrienteeDechargement,versionSchemaReference);
				
			}
		}
		//Compte le nombre d'erreur
		if (mvtOC.getCollecte() != null)
		{
			// Counting relies on every event having a Validation, which ControleBalisesGenerales
			// guarantees by attaching one to each collecte and circulation; this is why the count
			// comes after all the checks.
			List<Collecte> collectes = mvtOC.getCollecte();
			for (Collecte collecte : collectes)
			{
				nbErr += collecte.getValidation().getAnomalie().size();
			}
		}
		if (mvtOC.getCirculationOrienteeChargement() != null)
		{
			List<CirculationOrienteeChargement> lst = mvtOC.getCirculationOrienteeChargement();
			for (CirculationOrienteeChargement circulationOrienteeChargement : lst)
			{
				nbErr += circulationOrienteeChargement.getValidation().getAnomalie().size();
			}
		}
		if (mvtOC.getCirculationOrienteeDechargement() != null)
		{
			List<CirculationOrienteeDechargement> lst = mvtOC.getCirculationOrienteeDechargement();
			for (CirculationOrienteeDechargement circulationOrienteeDechargement : lst)
			{
				nbErr += circulationOrienteeDechargement.getValidation().getAnomalie().size();
			}
		}
		// The stored value is the number of anomalies, not of faulty events: a collecte with two
		// anomalies and a circulation with one give 3, and the file is marked rejected.
		mvtOC.setNbEvtErreur(new Integer(nbErr));
		if (nbErr > 0)
			mvtOC.setFichierRejete(true);
		else
			mvtOC.setFichierRejete(false);
		// Header errors do not set fichierRejete, yet they still make the result false; e.g. a
		// JG900 alone leaves fichierRejete false and returns false.
		if (!mvtOC.isFichierRejete() && erreursEntete.size() == 0)
			return true;
		else
			return false;

	}	
	
	/**
	 * Turns a checked notification into the reply: the original identification becomes the
	 * document of origin, the creation time becomes now in UTC, and issuer/owner and each event's
	 * createur/destinataire are swapped. Validations are left as they are, so the anomalies found
	 * by VerifierCoherence travel back in the reply; it is meant to run after that method.
	 */
	public static void PreparerReponse(NotificationMouvementLotOvinCaprin mvtOC)
	{
		// Copying the identification lets the reply name the file it answers.
		mvtOC.setDocumentOrigine(mvtOC.getIdentification());
		// The calendar is built in UTC from the current instant and then given an explicit zero
		// offset, so the creation time is written with a UTC zone rather than without one.
		GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
	    gc.setTimeInMillis(System.currentTimeMillis());
	    DatatypeFactory df = null;
		try
		{
			df = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e)
		{
			System.err.println(e.getMessage());
		}
	    XMLGregorianCalendar dd = df.newXMLGregorianCalendar(gc);
	    // setTimezone takes minutes, and 0 means an offset of zero from UTC.
	    dd.setTimezone(0);// UTC
		mvtOC.setCreation(dd);
		// Swaps issuer and owner through a temporary so the reply goes back to the sender.
		Party issuer = mvtOC.getIssuer();
		mvtOC.setIssuer(mvtOC.getOwner());
		mvtOC.setOwner(issuer);
		List<Collecte> collectes = mvtOC.getCollecte();
		for (Collecte collecte : collectes)
		{
			// Each event's parties are swapped the same way, so the original destinataire becomes
			// the reply's createur.
			Organisation createur = collecte.getCreateur();
			collecte.setCreateur(collecte.getDestinataire());
			collecte.setDestinataire(createur);
		} 
		if (mvtOC.getCirculationOrienteeChargement() != null && !mvtOC.getCirculationOrienteeChargement().isEmpty())
		{
			List<CirculationOrienteeChargement> lstCirculation = mvtOC.getCirculationOrienteeChargement();
			for (CirculationOrienteeChargement circuCharge : lstCirculation)
			{
				Organisation createur = circuCharge.getCreateur();
				circuCharge.setCreateur(circuCharge.getDestinataire());
				circuCharge.setDestinataire(createur);
			}
		}
		if (mvtOC.getCirculationOrienteeDechargement() != null && !mvtOC.getCirculationOrienteeDechargement().isEmpty())
		{
			List<CirculationOrienteeDechargement> lstCirculation = mvtOC.getCirculationOrienteeDechargement();
			for (CirculationOrienteeDechargement circuDecharge : lstCirculation)
			{
				Organisation createur = circuDecharge.getCreateur();
				circuDecharge.setCreateur(circuDecharge.getDestinataire());
				circuDecharge.setDestinataire(createur);
			} 
		}
	}
	
	/**
	 * Header checks: issuer/owner formats and pairing, the response-only fields an incoming file
	 * must not carry, the declared line count and the record limit. Messages go into
	 * erreursEntete; two issuer rules instead place J060 or J061 on the first event of a list,
	 * which counts as an event anomaly.
	 */
	private static void ControlerEntete(NotificationMouvementLotOvinCaprin mvtOC, List<String> erreursEntete,String nomFichier , String versionSchemaReference)
	{
		int nbEnregistrement = 0;
		
		boolean erreurJG907 = false;
		boolean erreurJG900 = false;
		boolean erreurJG973 = false;
		
		// Registration formats and the issuer/owner pairing are checked first, adding JG99x and
		// JG91x messages to the same list.
		ControlerIssuerOwner(mvtOC.getIssuer().getRegistration(),mvtOC.getOwner().getRegistration(),erreursEntete,versionSchemaReference);
		
		// A file whose name starts with "SIMOC_" is treated as incoming and must not contain
		// documentOrigine, fichierRejete, nbEvtErreur or any event validation; the first one found
		// sets JG907 and the remaining scans are skipped, so JG907 is added once at most.
		if (nomFichier.startsWith("SIMOC_"))
		{
			if (mvtOC.getDocumentOrigine() != null
					|| mvtOC.isFichierRejete() != null
					|| mvtOC.getNbEvtErreur() != null)
				erreurJG907 = true;
			
			if (!erreurJG907 && mvtOC.getCirculationOrienteeChargement() != null && !mvtOC.getCirculationOrienteeChargement().isEmpty())
			{
				List<CirculationOrienteeChargement> lst = mvtOC.getCirculationOrienteeChargement();
				for (CirculationOrienteeChargement circulationOrienteeChargement : lst)
				{
					// An event validation counts as present when it has either an anomaly list or
					// a qualification value; a validation element with neither does not trigger
					// JG907.
					if (circulationOrienteeChargement.getValidation() != null
							&& (circulationOrienteeChargement.getValidation().getAnomalie() != null || circulationOrienteeChargement.getValidation().isQualification() != null))
					{
						erreurJG907 = true;
						break;
					}
				}
			}
			if (!erreurJG907 && mvtOC.getCirculationOrienteeDechargement() != null && !mvtOC.getCirculationOrienteeDechargement().isEmpty())
			{
				List<CirculationOrienteeDechargement> lst = mvtOC.getCirculationOrienteeDechargement();
				for (CirculationOrienteeDechargement circulationOrienteeDechargement : lst)
				{
					if (circulationOrienteeDechargement.getValidation() != null
							&& (circulationOrienteeDechargement.getValidation().getAnomalie() != null || circulationOrienteeDechargement.getValidation().isQualification() != null))
					{
						erreurJG907 = true;
						break;
					}
				}
			}
			if (!erreurJG907 && mvtOC.getCollecte() != null)
			{
				List<Collecte> collectes = mvtOC.getCollecte();
				for (Collecte collecte : collectes)
				{
					if (collecte.getValidation() != null
							&& (collecte.getValidation().getAnomalie() != null || collecte.getValidation().isQualification() != null))
					{
						erreurJG907 = true;
						break;
					}
				}
			}
			
			if (erreurJG907)
				erreursEntete.add(MsgErr.getMsgErr("JG907",versionSchemaReference));
		}
		
		// A BDELG issuer may not send oriented circulations: the first element of each non-empty
		// circulation list gets J060 in a fresh Validation, which replaces any it had and is then
		// reused and extended by ControleBalisesGenerales.
		if (mvtOC.getIssuer().getRegistration().getIdentifierType().value().equals(TYPE_BDELG))
		{
			//Circulation orientée de chargement
			if (mvtOC.getCirculationOrienteeChargement() != null && !mvtOC.getCirculationOrienteeChargement().isEmpty())
			{
				 Validation validation = new Validation();
				 gestionAnomalie("J060",validation,null,null,versionSchemaReference);
				 mvtOC.getCirculationOrienteeChargement().get(0).setValidation(validation);
			}
			//Circulation orientée de dechargement
			if (mvtOC.getCirculationOrienteeDechargement() != null && !mvtOC.getCirculationOrienteeDechargement().isEmpty())
			{
				 Validation validation = new Validation();
				 gestionAnomalie("J060",validation,null,null,versionSchemaReference);
				 mvtOC.getCirculationOrienteeDechargement().get(0).setValidation(validation);
			}
		}
		else if (!mvtOC.getIssuer().getRegistration().getIdentifierType().value().equals(TYPE_BDELG)
				&& ! mvtOC.getIssuer().getRegistration().getIdentifierType().value().equals(TYPE_BNOVINFOS)
				)
		{
			//Emetteur autre que BDELG et BNOVINFOS : une collecte est signalee en anomalie
			if (mvtOC.getCollecte() != null && !mvtOC.getCollecte().isEmpty())
			{
				 Validation validation = new Validation();
				 gestionAnomalie("J061",validation,null,null,versionSchemaReference);
				 mvtOC.getCollecte().get(0).setValidation(validation);
			}
		}
		
		//Controle BalisePaquet
		if (mvtOC.getCollecte() != null)
		{
			nbEnregistrement = mvtOC.getCollecte().size();
		}
		if (mvtOC.getCirculationOrienteeChargement() != null && !mvtOC.getCirculationOrienteeChargement().isEmpty())
		{
			nbEnregistrement += mvtOC.getCirculationOrienteeChargement().size();
		}
		if (mvtOC.getCirculationOrienteeDechargement() != null && !mvtOC.getCirculationOrienteeDechargement().isEmpty())
		{
			nbEnregistrement += mvtOC.getCirculationOrienteeDechargement().size();
		}
		if (mvtOC.getLineCount() != nbEnregistrement)
		{
			erreurJG900 = true;
		}
		
		if (erreurJG900)
			erreursEntete.add(MsgErr.getMsgErr("JG900",versionSchemaReference));
		
		// More than 500 records adds JG973, independently of JG900; exactly 500 passes.
		if (nbEnregistrement > 500)
			erreurJG973 = true;
		
		if (erreurJG973)
		{
			erreursEntete.add(MsgErr.getMsgErr("JG973",versionSchemaReference));
		}
	}

	/**
	 * Enforces which owner type each issuer type may address: BELVR only BLIPG; BOPAV BLIPG or
	 * BNOVINFOS; BDELG and BLIPG only BNOVINFOS; BNOVINFOS only BNSIMOC. Any other issuer type has
	 * no pairing rule here, though its format is still checked, and a mismatch adds one JG91x
	 * message per rule broken.
	 */
	private static void ControlerIssuerOwner(Registration issuer,Registration onwer,List<String> erreurs, String versionSchemaReference)
	{
		//Issuer avec format erronné
		ControleRegistration(issuer,erreurs,versionSchemaReference);
		//Owner avec format erronné
		ControleRegistration(onwer,erreurs,versionSchemaReference);
		//Issuer BELVR
		if (issuer.getIdentifierType().value().equals(TYPE_BELVR) 
				&& !onwer.getIdentifierType().value().equals(TYPE_BLIPG))
		{
			erreurs.add(MsgErr.getMsgErr("JG910",versionSchemaReference));
		}
		//Issuer BOPAV
		if (issuer.getIdentifierType().value().equals(TYPE_BOPAV) 
				&& !onwer.getIdentifierType().value().equals(TYPE_BLIPG)
				&& !onwer.getIdentifierType().value().equals(TYPE_BNOVINFOS))
		{
			erreurs.add(MsgErr.getMsgErr("JG911",versionSchemaReference));
		}
		//Issuer BDELG
		if (issuer.getIdentifierType().value().equals(TYPE_BDELG) 
				&& !onwer.getIdentifierType().value().equals(TYPE_BNOVINFOS))
		{
			erreurs.add(MsgErr.getMsgErr("JG912",versionSchemaReference));
		}
		//Issuer BLIPG
		if (issuer.getIdentifierType().value().equals(TYPE_BLIPG) 
				&& !onwer.getIdentifierType().value().equals(TYPE_BNOVINFOS))
		{
			erreurs.add(MsgErr.getMsgErr("JG913",versionSchemaReference));
		}
		//Issuer BNOVINFOS
		if (issuer.getIdentifierType().value().equals(TYPE_BNOVINFOS) 
				&& !onwer.getIdentifierType().value().equals(TYPE_BNSIMOC))
		{
			erreurs.add(MsgErr.getMsgErr("JG914",versionSchemaReference));
		}
	}
	
	/**
	 * Checks one registration's identifier against its type: BELVR through the national identifier
	 * test, BOPAV through the sanitary approval test, BLIPG against the emitter codes in force,
	 * BDELG by pattern, BNSIMOC and BNOVINFOS by exact literal; any other type gets JG993. Issuer
	 * and owner are checked in turn into one list with no merging, so two unknown types add JG993
	 * twice.
	 */
	private static void ControleRegistration(Registration registration,List<String> erreurs, String versionSchemaReference)
	{
		if (registration.getIdentifierType().value().equals(TYPE_BELVR))
		{
			if (!Utils.isIdentifiantNational(registration.getIdentifier()))
			{
				erreurs.add(MsgErr.getMsgErr("JG995",versionSchemaReference));
			}
		}
		else if (registration.getIdentifierType().value().equals(TYPE_BOPAV))
		{
			if (!Utils.isAgrementSanitaire(registration.getIdentifier()))
			{
				erreurs.add(MsgErr.getMsgErr("JG994",versionSchemaReference));
			}
		}
		else if (registration.getIdentifierType().value().equals(TYPE_BLIPG))
		{
			// The BLIPG identifier must be an emitter key kept by the static initializer, so an
			// emitter past its end date is refused here.
			if (!codesEmetteur.contains(registration.getIdentifier()))
			{
				erreurs.add(MsgErr.getMsgErr("JG996",versionSchemaReference));
			}
		}
		else if (registration.getIdentifierType().value().equals(TYPE_BDELG))
		{
			// The identifier must be exactly "FR" followed by nine letters or digits, eleven
			// characters in all; "FR" plus eight characters, or a lowercase "fr" prefix, fails.
			if (!registration.getIdentifier().matches("^FR[0-9a-zA-Z]{9}$"))
			{
				erreurs.add(MsgErr.getMsgErr("JG997",versionSchemaReference));
			}
		}
		else if (registration.getIdentifierType().value().equals(TYPE_BNSIMOC))
		{
			// These two types accept only one exact identifier each; the match is case-sensitive.
			if (!registration.getIdentifier().equals("031BDN"))
			{
				erreurs.add(MsgErr.getMsgErr("JG998",versionSchemaReference));
			}
		}
		else if (registration.getIdentifierType().value().equals(TYPE_BNOVINFOS))
		{
			if (!registration.getIdentifier().equals("OVINFOS"))
			{
				erreurs.add(MsgErr.getMsgErr("JG999",versionSchemaReference));
			}
		}
		else
		{
			erreurs.add(MsgErr.getMsgErr("JG993",versionSchemaReference));
		}
	}
	
	/**
	 * Common checks for all three event lists: identifier against creator and issuer, parties,
	 * action code and, for created events, vehicle, transport, acquisition data and content. Each
	 * event reuses its Validation if one exists (keeping J060/J061 from the header) or gets a new
	 * one, and its qualification is set from whether any anomaly remains. The collecte loop
	 * differs from the circulation loops in the delegate and witness checks and in which issuer
	 * type triggers the inverse-event rule.
	 */
	private static void ControleBalisesGenerales(NotificationMouvementLotOvinCaprin mvtOC,String versionSchemaReference,Boolean dateV2depassee)
	{
		// nombre is the index of the event being checked, used by the inverse-event rule to look
		// at the next element; it is reset before each list.
		int nombre = 0; 
		//Collectes
		List<Collecte> collectes = mvtOC.getCollecte() ;
		for (Collecte collecte : collectes)
		{
			Validation validation = collecte.getValidation();
			if (validation == null)
				validation = new Validation();
			//id  à comparer avec CodeMOIPG ou immatriculation du createur
			boolean identifiantOk = false;
			boolean numeroDelegataire = false;
			// identifiantOk becomes true when the event identifier, minus its first character,
			// starts with one of the creator's immatriculations; e.g. identifier "B12345" and
			// immatriculation "12345": 6 > 5, substring(1, 6) is "12345", a match.
			List<Immatriculation> immatCreateur = collecte.getCreateur().getImmatriculation();
			for (Immatriculation immatriculation : immatCreateur)
			{
				// The loop does not stop at the first identifier match, because it must also see
				// every immatriculation to know whether the creator has a delegate structure
				// number; a created collecte without one gets J062.
				if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_DELEGATAIRE))
					numeroDelegataire = true;
				
				// The length test guards substring: an immatriculation as long as or longer than
				// the event identifier is skipped, and if no other one matches the event gets
				// J011.
				if (collecte.getIdentifiant().length() > immatriculation.getIdentifiant().length())
				{
					//id sans le code de l'emetteur au debut
					if (immatriculation.getIdentifiant().equals(collecte.getIdentifiant().substring(1, immatriculation.getIdentifiant().length() + 1)))
					{
						identifiantOk = true;
					}
				}
			}
			
			if (CodeActionEvenement.CRE.equals(collecte.getCodeAction())
					&& !numeroDelegataire)
				gestionAnomalie("J062",validation,null,null,versionSchemaReference);
			
			if (!identifiantOk)
			{
				gestionAnomalie("J011",validation,null,null,versionSchemaReference);
			}
			//controle issuer et codeAction
			ControleIssuerCodeAction(mvtOC.getIssuer().getRegistration(),collecte.getCodeAction().value(),validation,versionSchemaReference);
			//Controle vehicule
			if (CodeActionEvenement.CRE.equals(collecte.getCodeAction()))
				ControleVehicule(collecte.getVehicule(),validation,versionSchemaReference);
			//Controle id issuer emetteur du createur / destinataire
			isIdentifiantOK(collecte.getIdentifiant(),mvtOC.getIssuer().getRegistration(),collecte.getCreateur(),validation,versionSchemaReference);
			//Controle createur destinataire
			ControleCreateurDestinataire(collecte.getCreateur(),collecte.getDestinataire(),mvtOC.getIssuer().getRegistration(),validation,versionSchemaReference);
			//Controle organisationTransport-vehicule
			if (CodeActionEvenement.CRE.equals(collecte.getCodeAction()))
			{
				// These checks apply only to created collectes, so an inverse event with missing
				// transport or acquisition data passes them.
				ControleOrganisationTransport(collecte.getOrganisationTransport(),validation,versionSchemaReference);
				ControleOrganisationTransportVehicule(collecte.getOrganisationTransport(),collecte.getVehicule(),validation,versionSchemaReference);
				ControleDateReceptionAcquisition(collecte.getCreateur(),collecte.getDateReceptionNotification(),validation,versionSchemaReference);
				ControleModeAcquisition(collecte.getCreateur(),collecte.getModeAcquisition(),validation,versionSchemaReference);
				ControleCategorieActeurTemoinDelegation(collecte, validation,versionSchemaReference);
				
				//Dechargement
				if (collecte.getDechargement() != null)
				{
					List<Dechargement> dechargements = collecte.getDechargement();
					for (Dechargement dechargement : dechargements)
					{
						//Type identifiant dechargement
						ControleTypeIdentifiant(dechargement,validation,versionSchemaReference);
						// J139 is attached to the dechargement's exploitation, so several
						// dechargements failing it give one J139 per distinct exploitation number.
						if ((dechargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_10) || dechargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_31)
								|| dechargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_32)))
						{
							if (!ControleNbImmatriculationDechargementJ139(dechargement, versionSchemaReference))
								gestionAnomalie("J139",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
						}
					}
				}
			}
			
			// Start and end dates carry no organisation, so if both are after the creation date
			// they merge into a single J052.
			ControleDate(collecte.getDateDebut(),collecte.getHeureDebut(),null,validation,versionSchemaReference);
			ControleDate(collecte.getDateFin(),collecte.getHeureFin(),null,validation,versionSchemaReference);
			// For a BDELG issuer, an INV collecte must be followed directly by a CRE collecte with
			// the same identifier: [INV X, CRE X] passes, [INV X, CRE Y] gets J156, and an INV in
			// last position gets J156 because there is no next element.
			if (mvtOC.getIssuer().getRegistration().getIdentifierType().value().equals(TYPE_BDELG) 
					&& CodeActionEvenement.INV.equals(collecte.getCodeAction()))
			{
				//Evenement inverse d'un evenment déjà existant
				{
					if ((collectes.size() > nombre + 1) && collectes.get(nombre + 1)!= null)
					{
						if (!CodeActionEvenement.CRE.equals(collectes.get(nombre + 1).getCodeAction())
								|| !collectes.get(nombre + 1).getIdentifiant().equals(collectes.get(nombre).getIdentifiant()))
						{
							gestionAnomalie("J156",validation,null,null,versionSchemaReference);
						}
					}
					else
						gestionAnomalie("J156",validation,null,null,versionSchemaReference);
				}
			}
			//chargements
			if (CodeActionEvenement.CRE.equals(collecte.getCodeAction()))
			{
				if (collecte.getChargement() != null)
				{
					List<Chargement> chargements = collecte.getChargement();
					for (Chargement chargement : chargements)
					{
						ControleChargement(chargement,validation,versionSchemaReference,dateV2depassee);
					}
				}
				//dechargements
				if (collecte.getDechargement() != null)
				{
					List<Dechargement> dechargements = collecte.getDechargement();
					for (Dechargement dechargement : dechargements)
					{
						ControleDechargement(dechargement,validation,versionSchemaReference,dateV2depassee);
					}
				}
			}
			
			// The qualification is recomputed from the final list, overriding the false written by
			// gestionAnomalie; VerifierCoherence's extra checks recompute it again for created
			// circulations.
			validation.setQualification(validation.getAnomalie().size() == 0);
			// Reattaching covers the case where the Validation was created in this method rather
			// than read from the event.
			collecte.setValidation(validation);
			nombre++;
		}
		//Circulation orientée à la source
		nombre = 0;
		// Loading circulations get the same common checks, except that the creator's delegate
		// number and the delegation witness are not checked here; the vehicle comes from
		// vehiculeUtilise, and there is a single chargement.
		if (mvtOC.getCirculationOrienteeChargement() != null && !mvtOC.getCirculationOrienteeChargement().isEmpty())
		{
			List<CirculationOrienteeChargement> lstCirculation = mvtOC.getCirculationOrienteeChargement();
			for (CirculationOrienteeChargement circuCharge : lstCirculation)
			{
				Validation validation = circuCharge.getValidation();
				if (validation == null)
					validation = new Validation();
				//id  à comparer avec CodeMOIPG ou immatriculation du createur
				boolean identifiantOk = false;
				List<Immatriculation> immatCreateur = circuCharge.getCreateur().getImmatriculation();
				for (Immatriculation immatriculation : immatCreateur)
				{
					// Here the loop can stop at the first match, since no other flag is gathered
					// from the creator's immatriculations.
					if (circuCharge.getIdentifiant().length() > immatriculation.getIdentifiant().length())
					{
						//id sans le code de l'emetteur au debut
						if (immatriculation.getIdentifiant().equals(circuCharge.getIdentifiant().substring(1, immatriculation.getIdentifiant().length() + 1))){
							identifiantOk = true;
							break;
						}
					}
				}
				if (!identifiantOk)
				{
					gestionAnomalie("J011",validation,null,null,versionSchemaReference);
				}
				//id inconnu
				isIdentifiantOK(circuCharge.getIdentifiant(),mvtOC.getIssuer().getRegistration(),circuCharge.getCreateur(),validation,versionSchemaReference);
				//Controle createur destinataire
				ControleCreateurDestinataire(circuCharge.getCreateur(),circuCharge.getDestinataire(),mvtOC.getIssuer().getRegistration(),validation,versionSchemaReference);
				//Controle issuer et codeAction
				ControleIssuerCodeAction(mvtOC.getIssuer().getRegistration(),circuCharge.getCodeAction().value(),validation,versionSchemaReference);
				if (CodeActionEvenement.CRE.equals(circuCharge.getCodeAction()))
				{
					ControleVehicule(circuCharge.getVehiculeUtilise(),validation,versionSchemaReference);
					ControleOrganisationTransport(circuCharge.getOrganisationTransport(),validation,versionSchemaReference);
					ControleOrganisationTransportVehicule(circuCharge.getOrganisationTransport(),circuCharge.getVehiculeUtilise(),validation,versionSchemaReference);
					ControleDateReceptionAcquisition(circuCharge.getCreateur(),circuCharge.getDateReceptionNotification(),validation,versionSchemaReference);
					ControleModeAcquisition(circuCharge.getCreateur(),circuCharge.getModeAcquisition(),validation,versionSchemaReference);
				}
				//Evenement inverse d'un evenment déjà existant
				if (mvtOC.getIssuer().getRegistration().getIdentifierType().value().equals(TYPE_BELVR) 
						|| mvtOC.getIssuer().getRegistration().getIdentifierType().value().equals(TYPE_BOPAV))
				{
					if (CodeActionEvenement.INV.equals(circuCharge.getCodeAction()))
					{
						if ((lstCirculation.size() > nombre + 1)  && lstCirculation.get(nombre + 1) != null)
						{
							if (!CodeActionEvenement.CRE.equals(lstCirculation.get(nombre + 1).getCodeAction())
									|| !lstCirculation.get(nombre + 1).getIdentifiant().equals(lstCirculation.get(nombre).getIdentifiant()))
							{
								gestionAnomalie("J154",validation,null,null,versionSchemaReference);
							}
						}
						else
							gestionAnomalie("J154",validation,null,null,versionSchemaReference);
					}
				}
				// Content checks apply to the one chargement of a created circulation.
				if (CodeActionEvenement.CRE.equals(circuCharge.getCodeAction()))
					ControleChargement(circuCharge.getChargement(),validation,versionSchemaReference,dateV2depassee);
				validation.setQualification(validation.getAnomalie().size() == 0);
				circuCharge.setValidation(validation);
				nombre++;
			}
		}
		//Circulation orientée à la destination
		nombre = 0;
		// Unloading circulations follow the same steps as loading ones, with dechargement content
		// checks and J155 for the inverse-event rule.
		if (mvtOC.getCirculationOrienteeDechargement() != null && !mvtOC.getCirculationOrienteeDechargement().isEmpty())
		{
			List<CirculationOrienteeDechargement> lstCirculation = mvtOC.getCirculationOrienteeDechargement();
			for (CirculationOrienteeDechargement circuDecharge : lstCirculation)
			{
				Validation validation = circuDecharge.getValidation();
				if (validation == null)
					validation = new Validation();
				//id  à comparer avec CodeMOIPG ou immatriculation du createur
				boolean identifiantOk = false;
				List<Immatriculation> immatCreateur = circuDecharge.getCreateur().getImmatriculation();
				for (Immatriculation immatriculation : immatCreateur)
				{
					if (circuDecharge.getIdentifiant().length() > immatriculation.getIdentifiant().length())
					{
						//id sans le code de l'emetteur au debut
						if (immatriculation.getIdentifiant().equals(circuDecharge.getIdentifiant().substring(1, immatriculation.getIdentifiant().length() + 1))){
							identifiantOk = true;
							break;
						}
					}
				}
				if (!identifiantOk)
				{
					gestionAnomalie("J011",validation,null,null,versionSchemaReference);
				}
				//id inconnu
				isIdentifiantOK(circuDecharge.getIdentifiant(),mvtOC.getIssuer().getRegistration(),circuDecharge.getCreateur(),validation,versionSchemaReference);
				//Controle createur destinataire
				ControleCreateurDestinataire(circuDecharge.getCreateur(),circuDecharge.getDestinataire(),mvtOC.getIssuer().getRegistration(),validation,versionSchemaReference);
				//Controle issuer et codeAction
				ControleIssuerCodeAction(mvtOC.getIssuer().getRegistration(),circuDecharge.getCodeAction().value(),validation,versionSchemaReference);
				if (CodeActionEvenement.CRE.equals(circuDecharge.getCodeAction()))
				{
					ControleVehicule(circuDecharge.getVehiculeUtilise(),validation,versionSchemaReference);
					ControleOrganisationTransport(circuDecharge.getOrganisationTransport(),validation,versionSchemaReference);
					ControleOrganisationTransportVehicule(circuDecharge.getOrganisationTransport(),circuDecharge.getVehiculeUtilise(),validation,versionSchemaReference);
					ControleDateReceptionAcquisition(circuDecharge.getCreateur(),circuDecharge.getDateReceptionNotification(),validation,versionSchemaReference);
					ControleModeAcquisition(circuDecharge.getCreateur(),circuDecharge.getModeAcquisition(),validation,versionSchemaReference);
				}
				if (mvtOC.getIssuer().getRegistration().getIdentifierType().value().equals(TYPE_BELVR) 
						|| mvtOC.getIssuer().getRegistration().getIdentifierType().value().equals(TYPE_BOPAV))
				{
					//Evenement inverse d'un evenment déjà existant
					if (CodeActionEvenement.INV.equals(circuDecharge.getCodeAction()))
					{
						if ((lstCirculation.size() > nombre + 1) && lstCirculation.get(nombre + 1) != null)
						{
							if (!CodeActionEvenement.CRE.equals(lstCirculation.get(nombre + 1).getCodeAction())
									|| !lstCirculation.get(nombre + 1).getIdentifiant().equals(lstCirculation.get(nombre).getIdentifiant()))
							{
								gestionAnomalie("J155",validation,null,null,versionSchemaReference);
							}
						}
						else
							gestionAnomalie("J155",validation,null,null,versionSchemaReference);
					}
				}
				// Only a created unloading circulation has its dechargement content checked.
				if (CodeActionEvenement.CRE.equals(circuDecharge.getCodeAction()))
					ControleDechargement(circuDecharge.getDechargement(),validation,versionSchemaReference,dateV2depassee);
				validation.setQualification(validation.getAnomalie().size() == 0);
				circuDecharge.setValidation(validation);
				nombre++;
			}
		}
		
	}

	/**
	 * The first character of identifiant says which issuer types may create the event: A for
	 * BNOVINFOS or BOPAV, D for BNOVINFOS or BDELG, E for BNOVINFOS, BELVR or BOPAV, and B for
	 * BNOVINFOS or BLIPG. Any other character, or an empty identifiant, gives J010. The match is
	 * case-sensitive.
	 */
	private static void isIdentifiantOK(String identifiant,Registration issuer, Organisation createur, Validation validation , String versionSchemaReference)
	{
		String identifierType = issuer.getIdentifierType().value();
		switch (identifiant.isEmpty() ? ' ' : identifiant.charAt(0)) {
		case 'A':
			if (!identifierType.equals(TYPE_BNOVINFOS) && !identifierType.equals(TYPE_BOPAV))
			{
				gestionAnomalie("J007",validation,null,null,versionSchemaReference);
			}
			break;
		case 'D':
			if (!identifierType.equals(TYPE_BNOVINFOS) && !identifierType.equals(TYPE_BDELG))
			{
				gestionAnomalie("J008",validation,null,null,versionSchemaReference);
			}
			break;
		case 'E':
			if (!identifierType.equals(TYPE_BNOVINFOS) && !identifierType.equals(TYPE_BELVR) && !identifierType.equals(TYPE_BOPAV))
			{
				gestionAnomalie("J006",validation,null,null,versionSchemaReference);
			}
			break;
		case 'B':
			if (!identifierType.equals(TYPE_BNOVINFOS) && !identifierType.equals(TYPE_BLIPG))
			{
				gestionAnomalie("J009",validation,null,null,versionSchemaReference);
			}
			break;
		default:
			gestionAnomalie("J010",validation,null,null,versionSchemaReference);
			break;
		}

	}
	
	/**
	 * For the five listed issuer types the action code "INF" is refused with J137; any other
	 * issuer type, such as BNSIMOC, may send it. CodeAction is the string value of the enum.
	 */
	private static void ControleIssuerCodeAction(Registration issuer,String CodeAction, Validation validation , String versionSchemaReference)
	{
		if (issuer.getIdentifierType().value().equals(TYPE_BELVR) || issuer.getIdentifierType().value().equals(TYPE_BOPAV)
				|| issuer.getIdentifierType().value().equals(TYPE_BDELG) || issuer.getIdentifierType().value().equals(TYPE_BLIPG)
				|| issuer.getIdentifierType().value().equals(TYPE_BNOVINFOS))
		{
			boolean isOk = false;
			if (!CodeAction.equals("INF"))
				isOk = true;
				
			if (!isOk)
			{
				gestionAnomalie("J137",validation,null,null,versionSchemaReference);
			}
		}
		
	}
	
	/**
	 * A null vehicle is skipped; whether it is required is decided by
	 * ControleOrganisationTransportVehicule and the circulation checks.
	 */
	private static void ControleVehicule(Vehicule vehicule, Validation validation , String versionSchemaReference)
	{
		if (vehicule != null)
		{
			// A space fails both tests, but since neither call passes an organisation,
			// gestionAnomalie merges them into one J140. The pattern allows an empty string and
			// rejects lowercase letters and punctuation.
			if (vehicule.getNumeroMineralogique().indexOf(" ") > -1)
				gestionAnomalie("J140",validation,null,null,versionSchemaReference);
			if (!vehicule.getNumeroMineralogique().matches("^[0-9A-Z]*$"))
				gestionAnomalie("J140",validation,null,null,versionSchemaReference);
		}
	}
	
	/**
	 * Checks the creator and recipient immatriculations: their count (J082), each one's format
	 * (isImmatriculationOk), the creator's link to the issuer (J135) and the allowed
	 * creator/recipient type pairs (J136). J082 from both parties merges into one anomaly because
	 * no organisation is passed.
	 */
	private static void ControleCreateurDestinataire(Organisation createur,Organisation destinataire,Registration issuer, Validation validation , String versionSchemaReference)
	{
		String erreur;
		List<Immatriculation> immatCreateur = createur.getImmatriculation();
		if (immatCreateur.size() > 1)
			gestionAnomalie("J082",validation,null,null,versionSchemaReference);
		
		for (Immatriculation immatriculation : immatCreateur)
		{
			erreur  = isImmatriculationOk(immatriculation);
			if (erreur != null)
			{
				gestionAnomalie(erreur,validation,null,null,versionSchemaReference);
			}
		}
			
		List<Immatriculation> immatDestinataire = destinataire.getImmatriculation();
		if (immatDestinataire.size() > 1)
			gestionAnomalie("J082",validation,null,null,versionSchemaReference);
		
		for (Immatriculation immatriculation : immatDestinataire)
		{
			erreur  = isImmatriculationOk(immatriculation);
			if (erreur != null)
			{
				gestionAnomalie(erreur,validation,null,null,versionSchemaReference);
			}
		}
		
		// For these four issuer types, the issuer identifier must equal the identifier of one of
		// the creator's immatriculations, or the event gets J135.
		if (issuer.getIdentifierType().value().equals(TYPE_BELVR) || issuer.getIdentifierType().value().equals(TYPE_BOPAV)
				|| issuer.getIdentifierType().value().equals(TYPE_BDELG) || issuer.getIdentifierType().value().equals(TYPE_BNOVINFOS))
		{
			boolean IdentifiantOk = false;
			List<Immatriculation> lstImmat = createur.getImmatriculation();
			for (Immatriculation immatriculation : lstImmat)
			{
				if (issuer.getIdentifier().equals(immatriculation.getIdentifiant()))
					IdentifiantOk = true;
			}
			if (!IdentifiantOk)
				gestionAnomalie("J135",validation,null,null,versionSchemaReference);
		}
		
        // For a BLIPG issuer the creator must be one of that emitter's creator codes; an issuer
        // missing from the map, because it is unknown or past its end date, skips this check and
        // is reported as JG996 in the header instead.
        if (issuer.getIdentifierType().value().equals(TYPE_BLIPG))
		{
			String identifiantIssuer = issuer.getIdentifier();
			List<String> lstCreateur = emmetteursCreateurs.get(identifiantIssuer);
			if (lstCreateur != null)
			{
				boolean IdentifiantOk = false;
				List<Immatriculation> lstImmat = createur.getImmatriculation();
				for (Immatriculation immatriculation : lstImmat)
				{
					if (lstCreateur.contains(immatriculation.getIdentifiant()))
						IdentifiantOk = true;
				}
				if (!IdentifiantOk)
					gestionAnomalie("J135",validation,null,null,versionSchemaReference);
			}
		}
       
       //controle du l'immatriculation du createur et destinataire 
        boolean controleOk = false;
		List<Immatriculation> lstImmatCrea = createur.getImmatriculation();
		for (Immatriculation immatCrea : lstImmatCrea)
		{
			if (immatCrea.getTypeIdentifiant().value().equals(IMMA_NUM_EXPLOIT))
			{
				List<Immatriculation> lstImmatDest = destinataire.getImmatriculation();
				for (Immatriculation immatDest : lstImmatDest)
				{
					if (immatDest.getTypeIdentifiant().value().equals(IMMA_CODE_MOIPG)
							|| immatDest.getTypeIdentifiant().value().equals(TYPE_BPOVINFOS))
					{
						controleOk = true;
					}
				}
			}
			else if (immatCrea.getTypeIdentifiant().value().equals(IMMA_NUM_AGREMENT))
			{
				List<Immatriculation> lstImmatDest = destinataire.getImmatriculation();
				for (Immatriculation immatDest : lstImmatDest)
				{
					if (immatDest.getTypeIdentifiant().value().equals(TYPE_BPOVINFOS))
					{
						controleOk = true;
					}
				}
			}
			else if (immatCrea.getTypeIdentifiant().value().equals(IMMA_NUM_DELEGATAIRE))
			{
				List<Immatriculation> lstImmatDest = destinataire.getImmatriculation();
				for (Immatriculation immatDest : lstImmatDest)
				{
					if (immatDest.getTypeIdentifiant().value().equals(TYPE_BPOVINFOS))
					{
						controleOk = true;
					}
				}
			}
			else if (immatCrea.getTypeIdentifiant().value().equals(IMMA_CODE_MOIPG))
			{
				List<Immatriculation> lstImmatDest = destinataire.getImmatriculation();
				for (Immatriculation immatDest : lstImmatDest)
				{
					if (immatDest.getTypeIdentifiant().value().equals(TYPE_BPOVINFOS))
					{
						controleOk = true;
					}
				}		
			}
			else if (immatCrea.getTypeIdentifiant().value().equals(TYPE_BPOVINFOS))
			{
				List<Immatriculation> lstImmatDest = destinataire.getImmatriculation();
				for (Immatriculation immatDest : lstImmatDest)
				{
					if (immatDest.getTypeIdentifiant().value().equals(TYPE_BDNI))
					{
						controleOk = true;
					}
				}
			}
			
            if (!controleOk)
            {
            	gestionAnomalie("J136",validation,null,null,versionSchemaReference);
            }
		}
	}

	/**
	 * Returns the anomaly code for an immatriculation whose identifier does not fit its type, or
	 * null when it fits; a type outside the six handled gives J083.
	 */
	private static String isImmatriculationOk(Immatriculation immatriculation)
	{
		String erreur = null;
		if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_EXPLOIT))
		{
			if (!Utils.isIdentifiantNational(immatriculation.getIdentifiant()))
				erreur = "J085";
		}
		else if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_AGREMENT))
		{
			if (!Utils.isAgrementSanitaire(immatriculation.getIdentifiant()))
				erreur = "J084";
		}
		else if (immatriculation.getTypeIdentifiant().value().equals(IMMA_CODE_MOIPG))
		{
			// The CodeMOIPG must be among all creator codes of all emitters in force, not only
			// those of this file's issuer.
			if (!codesCreateur.contains(immatriculation.getIdentifiant()))
				erreur = "J086";
		}
		else if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_DELEGATAIRE))
		{
			if (!immatriculation.getIdentifiant().matches("^FR[0-9a-zA-Z]{9}$"))
				erreur = "J087";
		}
		else if (immatriculation.getTypeIdentifiant().value().equals(TYPE_BDNI))
		{
			if (!immatriculation.getIdentifiant().equals("031BDN"))
				erreur = "J088";
		}
		else if (immatriculation.getTypeIdentifiant().value().equals(TYPE_BPOVINFOS))
		{
			if (!immatriculation.getIdentifiant().equals("OVINFOS"))
				erreur = "J089";
		}
		else
		{
			erreur = "J083";
		}
		return erreur;
		
	}

	/**
	 * Animal country code: type V needs two uppercase letters or digits, type E exactly three
	 * digits; other identification types are not checked. The anomaly carries the exploitation and
	 * the animal, so repeats for one exploitation gather their animal numbers in one anomaly.
	 */
	private static void ControleCodePays(Organisation organisation, NumeroAnimal numeroAnimal ,Validation validation , String versionSchemaReference)
	{
		if (TypeIdentifiantNumeroAnimal.V.equals(numeroAnimal.getTypeIdentifiantAnimal()))
		{
			if (!numeroAnimal.getCodePays().matches("^[0-9A-Z]{2}$"))
			{
				gestionAnomalie("J162",validation,organisation,numeroAnimal,versionSchemaReference);
			}
		}
		else if (TypeIdentifiantNumeroAnimal.E.equals(numeroAnimal.getTypeIdentifiantAnimal()))
		{
			if (!numeroAnimal.getCodePays().matches("^[0-9]{3}$"))
			{
				gestionAnomalie("J163",validation,organisation,numeroAnimal,versionSchemaReference);
			}
		}
	}
	
	/**
	 * Animal number: type V from country "FR" needs exactly 11 digits and type E exactly 12; a
	 * type V animal from another country is not checked.
	 */
	private static void ControleIdentifiantAnimal(Organisation organisation, NumeroAnimal numeroAnimal ,Validation validation , String versionSchemaReference)
	{
		if (TypeIdentifiantNumeroAnimal.V.equals(numeroAnimal.getTypeIdentifiantAnimal())
				&& "FR".equals(numeroAnimal.getCodePays()))
		{
			if (!numeroAnimal.getIdentifiantAnimal().matches("^[0-9]{11}$"))
			{
				gestionAnomalie("J164",validation,organisation,numeroAnimal,versionSchemaReference);
			}
		}
		else if (TypeIdentifiantNumeroAnimal.E.equals(numeroAnimal.getTypeIdentifiantAnimal()))
		{
			if (!numeroAnimal.getIdentifiantAnimal().matches("^[0-9]{12}$"))
			{
				gestionAnomalie("J165",validation,organisation,numeroAnimal,versionSchemaReference);
			}
		}
	}
	
	/**
	 * A transport organisation must have at least one NumeroDDSV immatriculation, or J004 is
	 * added; each one must be uppercase letters and digits unless it is "INCONNU". A null
	 * organisation is skipped.
	 */
	private static void ControleOrganisationTransport(OrganisationTransport organisationTransport, Validation validation, String versionSchemaReference)
	{
		
		if (organisationTransport != null)
		{
			boolean typeOk = false;
			//Type
			List<Immatriculation> lstImmat = organisationTransport.getImmatriculation();
			for (Immatriculation immatriculation : lstImmat)
			{
				if (immatriculation.getTypeIdentifiant().value().equals(TYPE_NUM_DDSV))
				{
					typeOk = true;
					if (!immatriculation.getIdentifiant().equals(INCONNU))
					{
						if (!immatriculation.getIdentifiant().matches("^[0-9A-Z]*$"))
							gestionAnomalie("J012",validation,null,null,versionSchemaReference);
					}
				}
			}
			if (!typeOk)
				gestionAnomalie("J004",validation,null,null,versionSchemaReference);
		}
	}

	/**
	 * Transport organisation and vehicle must be both present or both absent; either lone one
	 * gives J003.
	 */
	private static void ControleOrganisationTransportVehicule(OrganisationTransport organisationTransport,Vehicule vehicule, Validation validation, String versionSchemaReference)
	{
		if (organisationTransport != null && vehicule == null)
			gestionAnomalie("J003",validation,null,null,versionSchemaReference);
		if (organisationTransport == null && vehicule != null)
			gestionAnomalie("J003",validation,null,null,versionSchemaReference);
	}

	/**
	 * A created collecte must have at least one chargement or dechargement in category "10" with
	 * the delegation witness set; otherwise, including when both lists are empty or null, it gets
	 * J166.
	 */
	private static void ControleCategorieActeurTemoinDelegation(Collecte collecte, Validation validation , String versionSchemaReference)
	{
		boolean controleOk = false;
		if (collecte.getChargement() != null)
		{
			List<Chargement> chargements = collecte.getChargement();
			for (Chargement chargement : chargements)
			{
				if (chargement.getCategorieActeur() != null)
				{
					if (chargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_10) && chargement.isTemoinDelegation())
						controleOk = true;
				}
			}
		}
		if (collecte.getDechargement() != null)
		{
			List<Dechargement> dechargements = collecte.getDechargement();
			for (Dechargement dechargement : dechargements)
			{
				if (dechargement.getCategorieActeur() != null)
				{
					if (dechargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_10) && dechargement.isTemoinDelegation())
						controleOk = true;
				}
			}
		}
		
		if (!controleOk)
		{
			gestionAnomalie("J166",validation,null,null,versionSchemaReference);
		}
	}
	/**
	 * The unloading exploitation must carry a NumeroExploitation or NumeroAgrementSanitaire
	 * immatriculation; a null exploitation also gets J138, then with no organisation attached.
	 */
	private static void ControleTypeIdentifiant(Dechargement dechargement, Validation validation, String versionSchemaReference)
	{
		boolean controleOk = false;
		if(dechargement.getExploitationDeDechargement() != null){
			
			List<Immatriculation> lstImmat = dechargement.getExploitationDeDechargement().getImmatriculation();
			for (Immatriculation immatriculation : lstImmat)
			{
				if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_EXPLOIT)
						|| immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_AGREMENT))
				{
					controleOk = true;
				}
			}
		}
		if (!controleOk)
			gestionAnomalie("J138",validation, dechargement.getExploitationDeDechargement(), null , versionSchemaReference);
		
		return ;
	}
	
	/**
	 * With one immatriculation it must be a NumeroExploitation; with two, one NumeroExploitation
	 * and one NumeroSIREN; none or more than two fail. A null exploitation is skipped. E.g.
	 * [Exploit, Exploit] counts 2 exploitations and gets J022.
	 */
	private static void ControleNbImmatriculationChargement(Chargement chargement, Validation validation, String versionSchemaReference) {
				boolean controleOk = true;
		if(chargement.getExploitationChargement() != null){
			int NbNumeroExploitation;
			int NbNumeroSIREN;
			List<Immatriculation> lstImmat = chargement.getExploitationChargement().getImmatriculation();
			if (lstImmat != null && lstImmat.size()>=1 && lstImmat.size()<=2) {
				NbNumeroExploitation=0;
				NbNumeroSIREN=0;
				for (Immatriculation immatriculation : lstImmat)
				{
					// An immatriculation with a null type value counts toward the list size but
					// toward neither counter, so it makes a one-element list fail.
					if (immatriculation.getTypeIdentifiant().value()!=null){
						if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_EXPLOIT))
						{
							NbNumeroExploitation++;
						}
						if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_SIREN))
						{
							NbNumeroSIREN++;
						}

					}
				}
				if (lstImmat.size()==1){
					if (NbNumeroExploitation!=1)
						controleOk=false;
				}
				else if (lstImmat.size()==2){
					if (NbNumeroExploitation!=1 || NbNumeroSIREN!=1)
						controleOk=false;					
				}
			}
			else
				controleOk=false;
			
			if (!controleOk){
				gestionAnomalie("J022", validation, chargement.getExploitationChargement(), null , versionSchemaReference);
			}
		}
				
		return ;
	}
	
	/**
	 * Same rule as the chargement count check, applied to a dechargement's exploitation; it
	 * returns the result and the collecte loop adds J139 itself.
	 */
	private static boolean ControleNbImmatriculationDechargementJ139(Dechargement dechargement, String versionSchemaReference){
		boolean controleOk = true;
		if(dechargement.getExploitationDeDechargement() != null){
			int NbNumeroExploitation;
			int NbNumeroSIREN;
			List<Immatriculation> lstImmat = dechargement.getExploitationDeDechargement().getImmatriculation();
			if (lstImmat != null && lstImmat.size()>=1 && lstImmat.size()<=2) {
				NbNumeroExploitation=0;
				NbNumeroSIREN=0;
				for (Immatriculation immatriculation : lstImmat)
				{
					if (immatriculation.getTypeIdentifiant().value()!=null){
						if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_EXPLOIT))
						{
							NbNumeroExploitation++;
						}
						if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_SIREN))
						{
							NbNumeroSIREN++;
						}

					}
				}
				if (lstImmat.size()==1){
					if (NbNumeroExploitation!=1)
						controleOk=false;
				}
				else if (lstImmat.size()==2){
					if (NbNumeroExploitation!=1 || NbNumeroSIREN!=1)
						controleOk=false;					
				}
			}
			else
				controleOk=false;
		}
		

		return controleOk;
	}
		
	/**
	 * Category 31 needs exactly two immatriculations, one NumeroExploitation and one NumeroSIREN;
	 * a single one fails, unlike the J139 rule. A null exploitation passes.
	 */
	private static boolean ControleNbImmatriculationDechargementJ027(Dechargement dechargement, String versionSchemaReference) {
		boolean controleOk = true;
		if(dechargement.getExploitationDeDechargement() != null){
			int NbNumeroExploitation;
			int NbNumeroSIREN;
			List<Immatriculation> lstImmat = dechargement.getExploitationDeDechargement().getImmatriculation();
			if (lstImmat != null && lstImmat.size()==2) {
				NbNumeroExploitation=0;
				NbNumeroSIREN=0;
				for (Immatriculation immatriculation : lstImmat)
				{
					if (immatriculation.getTypeIdentifiant().value()!=null){
						if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_EXPLOIT))
						{
							NbNumeroExploitation++;
						}
						if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_SIREN))
						{
							NbNumeroSIREN++;
						}

					}
				}
				if (NbNumeroExploitation!=1 || NbNumeroSIREN!=1)
					controleOk=false;					
			}
			else
				controleOk=false;
		}
		

		return controleOk;
	}
	
	/**
	 * Like the J139 rule but with NumeroAgrementSanitaire in place of NumeroExploitation:
	 * [Agrement] and [Agrement, SIREN] pass, [Exploit] fails.
	 */
	private static boolean ControleNbImmatriculationDechargementJ028(Dechargement dechargement, String versionSchemaReference)
	{
		boolean controleOk = true;
		if(dechargement.getExploitationDeDechargement() != null){
			int NbNumeroAgrement;
			int NbNumeroSIREN;
			List<Immatriculation> lstImmat = dechargement.getExploitationDeDechargement().getImmatriculation();
			if (lstImmat != null && lstImmat.size()>=1 && lstImmat.size()<=2) {
				NbNumeroAgrement=0;
				NbNumeroSIREN=0;
				for (Immatriculation immatriculation : lstImmat)
				{
					if (immatriculation.getTypeIdentifiant().value()!=null){
						if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_AGREMENT))
						{
							NbNumeroAgrement++;
						}
						if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_SIREN))
						{
							NbNumeroSIREN++;
						}

					}
				}
				if (lstImmat.size()==1){
					if (NbNumeroAgrement!=1)
						controleOk=false;
				}
				else if (lstImmat.size()==2){
					if (NbNumeroAgrement!=1 || NbNumeroSIREN!=1)
						controleOk=false;					
				}
			}
			else
				controleOk=false;
		}
		

		return controleOk;
	}
	
	/**
	 * Exactly one NumeroExploitation and no NumeroAgrementSanitaire, with any number of other
	 * types: [Exploit, SIREN] passes, [Exploit, Agrement] and [SIREN] fail.
	 */
	private static boolean ControleNbImmatriculationDechargementJ036(Dechargement dechargement, String versionSchemaReference){
		boolean controleOk = true;
		if(dechargement.getExploitationDeDechargement() != null){
			int NbNumeroExploitation;
			int NbNumeroAgrement;
			List<Immatriculation> lstImmat = dechargement.getExploitationDeDechargement().getImmatriculation();
			NbNumeroExploitation=0;
			NbNumeroAgrement=0;
			for (Immatriculation immatriculation : lstImmat)
			{
				if (immatriculation.getTypeIdentifiant().value()!=null){
					if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_EXPLOIT))
					{
						NbNumeroExploitation++;
					}
					if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_AGREMENT))
					{
						NbNumeroAgrement++;
					}

				}
			}

			if (NbNumeroExploitation!=1 || NbNumeroAgrement>0)
				controleOk=false;					

		}
		

		return controleOk;
	}
	
	/**
	 * A creator identified by CodeMOIPG must give a notification reception date, or J152; one
	 * identified by BPOVINFOS must also, or J153. Other creator types are not checked.
	 */
	private static void ControleDateReceptionAcquisition(Organisation createur, XMLGregorianCalendar dateReceptionNotification,Validation validation, String versionSchemaReference)
	{
		List<Immatriculation> lstImmatCrea = createur.getImmatriculation();
		for (Immatriculation immatCrea : lstImmatCrea)
		{
			if (immatCrea.getTypeIdentifiant().value().equals(IMMA_CODE_MOIPG))
			{
				if (dateReceptionNotification == null)
				{
					gestionAnomalie("J152",validation,null,null,versionSchemaReference);
				}
			}
			else if (immatCrea.getTypeIdentifiant().value().equals(TYPE_BPOVINFOS)) {
				if (dateReceptionNotification == null)
				{
					gestionAnomalie("J153",validation,null,null,versionSchemaReference);
				}
			}
		}
	}
	
	/**
	 * A creator identified by CodeMOIPG must also give an acquisition mode; its absence is
	 * reported with J152.
	 */
	private static void ControleModeAcquisition(Organisation createur, CodeAcquisition modeAcquisition,Validation validation, String versionSchemaReference)
	{
		List<Immatriculation> lstImmatCrea = createur.getImmatriculation();
		for (Immatriculation immatCrea : lstImmatCrea)
		{
			if (immatCrea.getTypeIdentifiant().value().equals(IMMA_CODE_MOIPG))
			{
				if (modeAcquisition == null)
				{
					gestionAnomalie("J152",validation,null,null,versionSchemaReference);
				}
			}
		}
	}
	
	/**
	 * Content checks on one chargement: category, counts, immatriculation formats and counts,
	 * duplicate types, listed animals against declared counts, species codes, the checks enabled
	 * by dateV2depassee, each animal's numbers and the date. Anomalies carry the loading
	 * exploitation, so each distinct exploitation gets its own entry for a code. A null chargement
	 * is skipped.
	 */
	private static void ControleChargement(Chargement chargement, Validation validation , String versionSchemaReference,Boolean dateV2depassee)
	{
		if (chargement != null)
		{
			//Balise categorie acteur
			if (!chargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_10) && !chargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_31) && !chargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_32))
				gestionAnomalie("J020",validation,chargement.getExploitationChargement(),null,versionSchemaReference);

			// A loading must declare at least one sheep or one goat; 0 and 0 gives J021.
			if (chargement.getNombreCaprins() == 0 && chargement.getNombreOvins() == 0)
			{
				gestionAnomalie("J021",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
			}
			List<Immatriculation> lstImma = chargement.getExploitationChargement().getImmatriculation();
			for (Immatriculation immatriculation : lstImma)
			{
				//Numero exploitation
				if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_EXPLOIT))
				{
					//controle du format du numero d'exploitation
					if (!Utils.isIdentifiantNational(immatriculation.getIdentifiant()))
						gestionAnomalie("J023",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
				}
				//Numero SIREN
				if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_SIREN))
				{
					//controle du format du Numero SIREN
					if (!Utils.isNumeroSiren(immatriculation.getIdentifiant()) || !Utils.isLuhn(immatriculation.getIdentifiant()) || "000000000".equals(immatriculation.getIdentifiant()))
						gestionAnomalie("J030",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
				}
			}
			//nb immatriculation
			ControleNbImmatriculationChargement(chargement, validation, versionSchemaReference);
			//Categorie acteur 31
			if (chargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_31))
			{
				boolean typeExploit = false;
				boolean typeSiren = false;
				for (Immatriculation immatriculation : lstImma)
				{
					//Numero SIREN
					if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_SIREN))
					{
						typeSiren = true;
					}
					//Identifiant exploitation
					if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_EXPLOIT))
					{
						typeExploit = true;
					}
				}
				if (!typeExploit || !typeSiren)
					gestionAnomalie("J029",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
					
			}
			//controle des typeIdentifiant
			HashMap<String, String> typeIdentifiant = new HashMap<String, String>();
			for (Immatriculation immatriculation : lstImma)
			{
				if (typeIdentifiant.get(immatriculation.getTypeIdentifiant().value()) != null)
				{
					gestionAnomalie("J143",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
					break;
				}
				typeIdentifiant.put(immatriculation.getTypeIdentifiant().value(), immatriculation.getTypeIdentifiant().value());
			}
			
			// Listing fewer animal numbers than declared is allowed, but more is not: 3 sheep
			// numbers with 2 declared derogatory sheep gives J144.
			if (chargement.getAnimauxDerogataires() != null)
			{
				List<NumeroAnimal> lstNumOvins = null;
				List<NumeroAnimal> lstNumCaprins = null;
				
				if (chargement.getAnimauxDerogataires().getListeOvins() != null)
					lstNumOvins = chargement.getAnimauxDerogataires().getListeOvins().getNumeroAnimal();
				if (chargement.getAnimauxDerogataires().getListeCaprins() != null)
					lstNumCaprins = chargement.getAnimauxDerogataires().getListeCaprins().getNumeroAnimal();
			
				if ((lstNumOvins != null && lstNumOvins.size() > chargement.getAnimauxDerogataires().getNombreOvinsDerogataires())
						|| (lstNumCaprins != null && lstNumCaprins.size() > chargement.getAnimauxDerogataires().getNombreCaprinsDerogataires()))
					gestionAnomalie("J144",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
			}
			
			if (chargement.getAnimauxNonDerogataires() != null)
			{
				List<NumeroAnimal> lstNumOvins = null;
				List<NumeroAnimal> lstNumCaprins = null;
				
				if (chargement.getAnimauxNonDerogataires().getListeOvins() != null)
					lstNumOvins = chargement.getAnimauxNonDerogataires().getListeOvins().getNumeroAnimal();
				if (chargement.getAnimauxNonDerogataires().getListeCaprins() != null)
					lstNumCaprins = chargement.getAnimauxNonDerogataires().getListeCaprins().getNumeroAnimal();
			
				if ((lstNumOvins != null && lstNumOvins.size() > chargement.getAnimauxNonDerogataires().getNombreOvinsNonDerogataires())
						|| (lstNumCaprins != null && lstNumCaprins.size() > chargement.getAnimauxNonDerogataires().getNombreCaprinsNonDerogataires()))
					gestionAnomalie("J146",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
			}
			
			//Code espece
			//Animaux derogataires
			if (chargement.getAnimauxDerogataires() != null)
			{
				List<NumeroAnimal> lstNumOvins = null;
				List<NumeroAnimal> lstNumCaprins = null;
				
				if (chargement.getAnimauxDerogataires().getListeOvins() != null)
				{
					//Liste numero ovins
					lstNumOvins = chargement.getAnimauxDerogataires().getListeOvins().getNumeroAnimal();
					for (NumeroAnimal numOvin : lstNumOvins)
					{
						if (numOvin.getCodeEspece() != null && CodeEspece.C.equals(numOvin.getCodeEspece()))
							//Balise code espece doit contenir exclusivement la valeur O
							gestionAnomalie("J150",validation,chargement.getExploitationChargement(),numOvin,versionSchemaReference);
					}
				}
				if (chargement.getAnimauxDerogataires().getListeCaprins() != null)
				{
					//Liste numero caprins
					lstNumCaprins = chargement.getAnimauxDerogataires().getListeCaprins().getNumeroAnimal();
					for (NumeroAnimal numCaprin : lstNumCaprins)
					{
						if (numCaprin.getCodeEspece() != null && CodeEspece.O.equals(numCaprin.getCodeEspece()))
							//Balise code espece ne doit pas contenir la valeur O
							gestionAnomalie("J150",validation,chargement.getExploitationChargement(),numCaprin,versionSchemaReference);
					}
				}
			}
			//Animaux non derogataires
			if (chargement.getAnimauxNonDerogataires() != null)
			{
				List<NumeroAnimal> lstNumOvins = null;
				List<NumeroAnimal> lstNumCaprins = null;
				
				if (chargement.getAnimauxNonDerogataires().getListeOvins() != null)
				{
					//Liste numero ovins
					lstNumOvins = chargement.getAnimauxNonDerogataires().getListeOvins().getNumeroAnimal();
					for (NumeroAnimal numOvin : lstNumOvins)
					{
						if (numOvin.getCodeEspece() != null && CodeEspece.C.equals(numOvin.getCodeEspece()))
							//Balise code espece doit contenir exclusivement la valeur O
							gestionAnomalie("J150",validation,chargement.getExploitationChargement(),numOvin,versionSchemaReference);
					}
				}
				if (chargement.getAnimauxNonDerogataires().getListeCaprins() != null)
				{
					//Liste numero caprins
					lstNumCaprins = chargement.getAnimauxNonDerogataires().getListeCaprins().getNumeroAnimal();
					for (NumeroAnimal numCaprin : lstNumCaprins)
					{
						if (numCaprin.getCodeEspece() != null && CodeEspece.O.equals(numCaprin.getCodeEspece()))
							//Balise code espece ne doit pas contenir la valeur O
							gestionAnomalie("J150",validation,chargement.getExploitationChargement(),numCaprin,versionSchemaReference);
					}
				}
			}
			
			//Erreur 157 : 
			if (dateV2depassee)
			{
				if ((chargement.getAnimauxDerogataires() == null || (chargement.getAnimauxDerogataires().getNombreOvinsDerogataires() == 0)) && 
						(chargement.getAnimauxDerogataires() == null || (chargement.getAnimauxDerogataires().getNombreCaprinsDerogataires() == 0)) &&
						(chargement.getAnimauxNonDerogataires() == null || (chargement.getAnimauxNonDerogataires().getNombreOvinsNonDerogataires() == 0)) && 
						(chargement.getAnimauxNonDerogataires() == null || (chargement.getAnimauxNonDerogataires().getNombreCaprinsNonDerogataires() == 0)))
				{
					gestionAnomalie("J157",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
				}
			}
			
			// Erreur 159
			if (dateV2depassee)
			{
				// The declared sheep total must equal derogatory plus non-derogatory sheep: 2 and
				// 5 with nombreOvins 7 passes, 8 gives J159. The goat check below follows the same
				// rule with J160.
				int nombreOvins = 0;
				if (chargement.getAnimauxDerogataires() != null)
				{
					nombreOvins += chargement.getAnimauxDerogataires().getNombreOvinsDerogataires();
				}
				if (chargement.getAnimauxNonDerogataires() != null)
				{
					nombreOvins += chargement.getAnimauxNonDerogataires().getNombreOvinsNonDerogataires();
				}
				if (chargement.getNombreOvins()!=(nombreOvins))
				{
					gestionAnomalie("J159",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
				}
			}
			
			// Erreur 160
			if (dateV2depassee)
			{
				int nombreCaprins = 0;
				if (chargement.getAnimauxDerogataires() != null)
				{
					nombreCaprins += chargement.getAnimauxDerogataires().getNombreCaprinsDerogataires();
				}
				if (chargement.getAnimauxNonDerogataires() != null)
				{
					nombreCaprins += chargement.getAnimauxNonDerogataires().getNombreCaprinsNonDerogataires();
				}
				if (chargement.getNombreCaprins()!=(nombreCaprins))
				{
					gestionAnomalie("J160",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
				}
			}
			
			//Animaux derogataires
			List<NumeroAnimal> lstNum = null;
			if (chargement.getAnimauxDerogataires() != null)
			{
				if (chargement.getAnimauxDerogataires().getListeOvins() != null)
				{
					lstNum =  chargement.getAnimauxDerogataires().getListeOvins().getNumeroAnimal();
					for (NumeroAnimal num : lstNum) 
					{
						ControleCodePays(chargement.getExploitationChargement(),num,validation,versionSchemaReference);
						ControleIdentifiantAnimal(chargement.getExploitationChargement(),num,validation,versionSchemaReference);
					}
				}
				if (chargement.getAnimauxDerogataires().getListeCaprins() != null)
				{
					lstNum =  chargement.getAnimauxDerogataires().getListeCaprins().getNumeroAnimal();
					for (NumeroAnimal num : lstNum) 
					{
						ControleCodePays(chargement.getExploitationChargement(),num,validation,versionSchemaReference);
						ControleIdentifiantAnimal(chargement.getExploitationChargement(),num,validation,versionSchemaReference);
					}
				}
			}
			//Animaux non derogataires
			if (chargement.getAnimauxNonDerogataires() != null)
			{
				if (chargement.getAnimauxNonDerogataires().getListeOvins() != null)
				{
					lstNum =  chargement.getAnimauxNonDerogataires().getListeOvins().getNumeroAnimal();
					for (NumeroAnimal num : lstNum) 
					{
						ControleCodePays(chargement.getExploitationChargement(),num,validation,versionSchemaReference);
						ControleIdentifiantAnimal(chargement.getExploitationChargement(),num,validation,versionSchemaReference);
					}
				}
				if (chargement.getAnimauxNonDerogataires().getListeCaprins() != null)
				{
					lstNum =  chargement.getAnimauxNonDerogataires().getListeCaprins().getNumeroAnimal();
					for (NumeroAnimal num : lstNum) 
					{
						ControleCodePays(chargement.getExploitationChargement(),num,validation,versionSchemaReference);
						ControleIdentifiantAnimal(chargement.getExploitationChargement(),num,validation,versionSchemaReference);
					}
				}
			}

			//date et heure
			ControleDate(chargement.getDate(),chargement.getHeure(),chargement.getExploitationChargement(),validation,versionSchemaReference);
		}
	}
	
	/**
	 * Content checks on one dechargement, like those on a chargement but with category 40 allowed,
	 * dead animals taken into account and different codes; the immatriculation count rule depends
	 * on the category. A null dechargement is skipped.
	 */
	private static void ControleDechargement(Dechargement dechargement, Validation validation , String versionSchemaReference,Boolean dateV2depassee)
	{
		if (dechargement != null)
		{
			//Balise categorie acteur
			if (!dechargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_10) && !dechargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_31)
					&& !dechargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_32) && !dechargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_40))
				gestionAnomalie("J024",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);

			// Unlike a loading, an unloading with only dead animals is accepted; all three counts
			// at zero give J025.
			if (dechargement.getNombreCaprins() == 0 
					&& dechargement.getNombreOvins() == 0
					&& dechargement.getNombreMorts() == 0)
				gestionAnomalie("J025",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
			// A missing exploitation leaves no immatriculation to check; a collecte gets J138 for it
			// in ControleTypeIdentifiant.
			List<Immatriculation> lstImma = dechargement.getExploitationDeDechargement() != null
					? dechargement.getExploitationDeDechargement().getImmatriculation() : new ArrayList<Immatriculation>();
			
			for (Immatriculation immatriculation : lstImma)
			{
				//Numero SIREN
				if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_SIREN))
				{
					//controle du format du Numero SIREN
					if (!Utils.isNumeroSiren(immatriculation.getIdentifiant()) || !Utils.isLuhn(immatriculation.getIdentifiant()) || "000000000".equals(immatriculation.getIdentifiant()))
						gestionAnomalie("J030",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
				}
				
				//Numero exploitation
				if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_EXPLOIT))
				{
					//controle du format du numero d'exploitation
					if (!Utils.isIdentifiantNational(immatriculation.getIdentifiant()))
						gestionAnomalie("J026",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
				}
				//Numero d'agrement
				if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_AGREMENT))
				{
					//controle du format du numero d'agrement
					if (!Utils.isAgrementSanitaire(immatriculation.getIdentifiant()))
						gestionAnomalie("J031",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
				}
			}
			//Categorie acteur 31
			if (dechargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_31))
			{
				// Category 31 needs exactly one NumeroExploitation and one NumeroSIREN.
				if (!ControleNbImmatriculationDechargementJ027(dechargement, versionSchemaReference))
					gestionAnomalie("J027",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
			}
			//Categorie acteur 40
			if (dechargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_40))
			{
				// Category 40 needs a NumeroAgrementSanitaire, with at most one NumeroSIREN beside
				// it.
				if (!ControleNbImmatriculationDechargementJ028(dechargement, versionSchemaReference))
					gestionAnomalie("J028",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
			}
			//Categories acteur 10 et 32
			if (dechargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_10) || dechargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_32))
			{
				// Categories 10 and 32 need exactly one NumeroExploitation and no approval number;
				// the exploitation format is tested again, but a repeated J026 merges with the one
				// from the first loop.
				if (!ControleNbImmatriculationDechargementJ036 (dechargement, versionSchemaReference))
					gestionAnomalie("J036",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
				
				//controle du format du numero d'exploitation
				for (Immatriculation immatriculation : lstImma)
				{
					if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_EXPLOIT))
					{
						if (!Utils.isIdentifiantNational(immatriculation.getIdentifiant()))
							gestionAnomalie("J026",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
					}
				}
			}
			//controle des typeIdentifiant
			HashMap<String, String> typeIdentifiant = new HashMap<String, String>();
			for (Immatriculation immatriculation : lstImma)
			{
				if (typeIdentifiant.get(immatriculation.getTypeIdentifiant().value()) != null)
				{
					gestionAnomalie("J143",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
					break;
				}
				typeIdentifiant.put(immatriculation.getTypeIdentifiant().value(), immatriculation.getTypeIdentifiant().value());
			}
			
			// The dead-animal list is compared with nombreMorts only inside this block, so that
			// check runs only when derogatory animals are given: 3 dead numbers with nombreMorts 2
			// give J147.
			if (dechargement.getAnimauxDerogataires() != null)
			{
				List<NumeroAnimal> lstNumOvins = null;
				List<NumeroAnimal> lstNumCaprins = null;
				List<NumeroAnimal> lstNumMorts = null;
				if (dechargement.getAnimauxDerogataires().getListeOvins() != null)
					lstNumOvins = dechargement.getAnimauxDerogataires().getListeOvins().getNumeroAnimal();
				if (dechargement.getAnimauxDerogataires().getListeCaprins() != null)
					lstNumCaprins = dechargement.getAnimauxDerogataires().getListeCaprins().getNumeroAnimal();
				if (dechargement.getListeMorts() != null)
					lstNumMorts = dechargement.getListeMorts().getNumeroAnimal();
				if ((lstNumOvins != null && lstNumOvins.size() > dechargement.getAnimauxDerogataires().getNombreOvinsDerogataires())
						|| (lstNumCaprins != null && lstNumCaprins.size() > dechargement.getAnimauxDerogataires().getNombreCaprinsDerogataires())
						|| (lstNumMorts != null && lstNumMorts.size() > dechargement.getNombreMorts()))
					gestionAnomalie("J147",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
			}
			
			if (dechargement.getAnimauxNonDerogataires() != null)
			{
				List<NumeroAnimal> lstNumOvins = null;
				List<NumeroAnimal> lstNumCaprins = null;
				if (dechargement.getAnimauxNonDerogataires().getListeOvins() != null)
					lstNumOvins = dechargement.getAnimauxNonDerogataires().getListeOvins().getNumeroAnimal();
				if (dechargement.getAnimauxNonDerogataires().getListeCaprins() != null)
					lstNumCaprins = dechargement.getAnimauxNonDerogataires().getListeCaprins().getNumeroAnimal();
				if ((lstNumOvins != null && lstNumOvins.size() > dechargement.getAnimauxNonDerogataires().getNombreOvinsNonDerogataires())
						|| (lstNumCaprins != null && lstNumCaprins.size() > dechargement.getAnimauxNonDerogataires().getNombreCaprinsNonDerogataires()))
					gestionAnomalie("J148",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
			}
			
			//Code espece
			//Animaux derogataires
			if (dechargement.getAnimauxDerogataires() != null)
			{
				List<NumeroAnimal> lstNumOvins = null;
				List<NumeroAnimal> lstNumCaprins = null;
				
				if (dechargement.getAnimauxDerogataires().getListeOvins() != null)
				{
					//Liste numero ovins
					lstNumOvins = dechargement.getAnimauxDerogataires().getListeOvins().getNumeroAnimal();
					for (NumeroAnimal numOvin : lstNumOvins)
					{
						if (numOvin.getCodeEspece() != null && CodeEspece.C.equals(numOvin.getCodeEspece()))
							//Balise code espece doit contenir exclusivement la valeur O
							gestionAnomalie("J150",validation,dechargement.getExploitationDeDechargement(),numOvin,versionSchemaReference);
					}
				}
				if (dechargement.getAnimauxDerogataires().getListeCaprins() != null)
				{
					//Liste numero caprins
					lstNumCaprins = dechargement.getAnimauxDerogataires().getListeCaprins().getNumeroAnimal();
					for (NumeroAnimal numCaprin : lstNumCaprins)
					{
						if (numCaprin.getCodeEspece() != null && CodeEspece.O.equals(numCaprin.getCodeEspece()))
							//Balise code espece ne doit pas contenir la valeur O
							gestionAnomalie("J150",validation,dechargement.getExploitationDeDechargement(),numCaprin,versionSchemaReference);
					}
				}
			}
			//Animaux non derogataires
			if (dechargement.getAnimauxNonDerogataires() != null)
			{
				List<NumeroAnimal> lstNumOvins = null;
				List<NumeroAnimal> lstNumCaprins = null;
				
				if (dechargement.getAnimauxNonDerogataires().getListeOvins() != null)
				{
					//Liste numero ovins
					lstNumOvins = dechargement.getAnimauxNonDerogataires().getListeOvins().getNumeroAnimal();
					for (NumeroAnimal numOvin : lstNumOvins)
					{
						if (numOvin.getCodeEspece() != null && CodeEspece.C.equals(numOvin.getCodeEspece()))
							//Balise code espece doit contenir exclusivement la valeur O
							gestionAnomalie("J150",validation,dechargement.getExploitationDeDechargement(),numOvin,versionSchemaReference);
					}
				}
				if (dechargement.getAnimauxNonDerogataires().getListeCaprins() != null)
				{
					//Liste numero caprins
					lstNumCaprins = dechargement.getAnimauxNonDerogataires().getListeCaprins().getNumeroAnimal();
					for (NumeroAnimal numCaprin : lstNumCaprins)
					{
						if (numCaprin.getCodeEspece() != null && CodeEspece.O.equals(numCaprin.getCodeEspece()))
							//Balise code espece ne doit pas contenir la valeur O
							gestionAnomalie("J150",validation,dechargement.getExploitationDeDechargement(),numCaprin,versionSchemaReference);
					}
				}
			}
			//Liste des morts
			if (dechargement.getListeMorts() != null)
			{
				// Each listed dead animal must carry a species code; a missing one adds that
				// animal to the J167 anomaly of the exploitation.
				List<NumeroAnimal> lstNum = dechargement.getListeMorts().getNumeroAnimal();
				for (NumeroAnimal num : lstNum)
				{
					//Ce code doit être présent si la liste des morts est saisie.
					if (num.getCodeEspece() == null || "".equals(num.getCodeEspece()))
						gestionAnomalie("J167",validation,dechargement.getExploitationDeDechargement(),num,versionSchemaReference);
				}
			}

			//Erreur 158 : 
			if (dateV2depassee)
			{
				if ((dechargement.getAnimauxDerogataires() == null || (dechargement.getAnimauxDerogataires().getNombreOvinsDerogataires() == 0)) && 
						(dechargement.getAnimauxDerogataires() == null || (dechargement.getAnimauxDerogataires().getNombreCaprinsDerogataires() == 0)) &&
						(dechargement.getAnimauxNonDerogataires() == null || (dechargement.getAnimauxNonDerogataires().getNombreOvinsNonDerogataires() == 0)) && 
						(dechargement.getAnimauxNonDerogataires() == null || (dechargement.getAnimauxNonDerogataires().getNombreCaprinsNonDerogataires() == 0)) && 
						dechargement.getNombreMorts() == 0)
				{
					gestionAnomalie("J158",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
				}
			}
			
			// Erreur 159
			if (dateV2depassee)
			{
				// Same total rules as for a loading: nombreOvins must equal the sum of the two
				// sheep counts (J159), nombreCaprins the sum of the two goat counts (J160); dead
				// animals are not part of either sum.
				int nombreOvins = 0;
				if (dechargement.getAnimauxDerogataires() != null)
				{
					nombreOvins += dechargement.getAnimauxDerogataires().getNombreOvinsDerogataires();
				}
				if (dechargement.getAnimauxNonDerogataires() != null)
				{
					nombreOvins += dechargement.getAnimauxNonDerogataires().getNombreOvinsNonDerogataires();
				}
				if (dechargement.getNombreOvins()!=(nombreOvins))
				{
					gestionAnomalie("J159",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
				}
			}
			
			// Erreur 160
			if (dateV2depassee)
			{
				int nombreCaprins = 0;
				if (dechargement.getAnimauxDerogataires() != null)
				{
					nombreCaprins += dechargement.getAnimauxDerogataires().getNombreCaprinsDerogataires();
				}
				if (dechargement.getAnimauxNonDerogataires() != null)
				{
					nombreCaprins += dechargement.getAnimauxNonDerogataires().getNombreCaprinsNonDerogataires();
				}
				if (dechargement.getNombreCaprins()!=(nombreCaprins))
				{
					gestionAnomalie("J160",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
				}
			}
			
			
			//Animaux derogataires
			List<NumeroAnimal> lstNum = null;
			if (dechargement.getAnimauxDerogataires() != null)
			{
				if (dechargement.getAnimauxDerogataires().getListeOvins() != null)
				{
					lstNum =  dechargement.getAnimauxDerogataires().getListeOvins().getNumeroAnimal();
					for (NumeroAnimal num : lstNum) 
					{
						ControleCodePays(dechargement.getExploitationDeDechargement(),num,validation,versionSchemaReference);
						ControleIdentifiantAnimal(dechargement.getExploitationDeDechargement(),num,validation,versionSchemaReference);
					}
				}
				if (dechargement.getAnimauxDerogataires().getListeCaprins() != null)
				{
					lstNum =  dechargement.getAnimauxDerogataires().getListeCaprins().getNumeroAnimal();
					for (NumeroAnimal num : lstNum) 
					{
						ControleCodePays(dechargement.getExploitationDeDechargement(),num,validation,versionSchemaReference);
						ControleIdentifiantAnimal(dechargement.getExploitationDeDechargement(),num,validation,versionSchemaReference);
					}
				}
			}
			//Animaux non derogataires
			if (dechargement.getAnimauxNonDerogataires() != null)
			{
				if (dechargement.getAnimauxNonDerogataires().getListeOvins() != null)
				{
					lstNum =  dechargement.getAnimauxNonDerogataires().getListeOvins().getNumeroAnimal();
					for (NumeroAnimal num : lstNum) 
					{
						ControleCodePays(dechargement.getExploitationDeDechargement(),num,validation,versionSchemaReference);
						ControleIdentifiantAnimal(dechargement.getExploitationDeDechargement(),num,validation,versionSchemaReference);
					}
				}
				if (dechargement.getAnimauxNonDerogataires().getListeCaprins() != null)
				{
					lstNum =  dechargement.getAnimauxNonDerogataires().getListeCaprins().getNumeroAnimal();
					for (NumeroAnimal num : lstNum) 
					{
						ControleCodePays(dechargement.getExploitationDeDechargement(),num,validation,versionSchemaReference);
						ControleIdentifiantAnimal(dechargement.getExploitationDeDechargement(),num,validation,versionSchemaReference);
					}
				}
			}
			
			//date et heure
			ControleDate(dechargement.getDate(),dechargement.getHeure(),dechargement.getExploitationDeDechargement(),validation,versionSchemaReference);
		}
	}

	/**
	 * Checks run only on created loading circulations, after the common checks, reusing their
	 * Validation: no delegate creator (J063), no delegation witness (J040), vehicle and transport
	 * for category 10 (J044), the link between creator and loading exploitation (J015) and the
	 * destination's immatriculations and category. The qualification is recomputed at the end.
	 */
	private static void ControlerCirculationOrienteeChargement(CirculationOrienteeChargement circulation, String versionSchemaReference)
	{
		Validation validation = circulation.getValidation();
		if (validation == null)
			validation = new Validation();

		//controle de l'immatriculation du createur
		//Delegataire
		List<Immatriculation> lstImmaCreateur = circulation.getCreateur().getImmatriculation();
		// A creator identified by a delegate structure number is refused for an oriented
		// circulation with J063.
		for (Immatriculation immatCrea : lstImmaCreateur)
		{
			if (immatCrea.getTypeIdentifiant().value().equals(IMMA_NUM_DELEGATAIRE))
			{
				gestionAnomalie("J063",validation,null,null,versionSchemaReference);
			}
		}
		
		//Balise temoin de delegation
		Chargement chargement = circulation.getChargement();
		if (chargement.isTemoinDelegation())
			gestionAnomalie("J040",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
		//Categorie acteur 10 : vehicule et organisation de transport requis
		if (chargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_10))
		{
			if (circulation.getVehiculeUtilise() == null || circulation.getOrganisationTransport() == null)
				gestionAnomalie("J044",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
		}
		
		//Identite
		List<Immatriculation> lstImma = chargement.getExploitationChargement().getImmatriculation();
		// Each NumeroExploitation of the loading exploitation is compared with every creator
		// immatriculation, so a creator with two immatriculations can raise J015 from either;
		// repeats merge into one anomaly.
		for (Immatriculation immatriculation : lstImma)
		{
			if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_EXPLOIT))
			{
				//Numero d'immatriculation
				Organisation createur = circulation.getCreateur();
				List<Immatriculation> lstImmaCrea = createur.getImmatriculation();
				for (Immatriculation immatCrea : lstImmaCrea)
				{
					if (immatCrea.getTypeIdentifiant().value().equals(IMMA_CODE_MOIPG))
					{
						String identifiant = immatCrea.getIdentifiant();
						// A CodeMOIPG must be six characters ending in "IPG"; e.g. "12IPG" (five
						// characters) or "123ABC" give J015.
						if (identifiant.length() != 6  || !identifiant.endsWith("IPG"))
							gestionAnomalie("J015",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
						else 
						{
							// A code starting with '0' gives its characters at positions 1 and 2,
							// which must appear at offset 2 of the exploitation identifier: code
							// "012IPG" gives "12", so "XX12…" passes and "XX13…" fails.
							if (identifiant.charAt(0) == '0')
							{
								if (!identifiant.subSequence(1, 3).equals("2A") && !identifiant.subSequence(1, 3).equals("2B"))
								{
								
									if (!immatriculation.getIdentifiant().startsWith(identifiant.substring(1, 3), 2))
										gestionAnomalie("J015",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
								}
								// When positions 1 and 2 are "2A" or "2B", the exploitation
								// identifier must instead have "20" at offset 2.
								if (identifiant.subSequence(1, 3).equals("2A") || identifiant.subSequence(1, 3).equals("2B"))
								{
									if (!immatriculation.getIdentifiant().startsWith("20", 2))
										gestionAnomalie("J015",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
								}
							}
							else if (identifiant.charAt(0) == '0' || identifiant.subSequence(0, 3).equals("974"))
							{
								if (identifiant.charAt(0) != '0' && identifiant.subSequence(0, 3).equals("974")) {
									if (!immatriculation.getIdentifiant().startsWith("98", 2))
										gestionAnomalie("J015",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
								}
								
							}
							else
							{
								// An exploitation identifier shorter than 5 characters fails.
								if (!immatriculation.getIdentifiant().startsWith(identifiant.substring(0, 3), 2))
									gestionAnomalie("J015",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
							}
						}
					}
					else
					{
						// A creator immatriculation of any other type must be exactly the
						// exploitation identifier.
						if (!immatCrea.getIdentifiant().equals(immatriculation.getIdentifiant()))
							gestionAnomalie("J015",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
					}
				}
			}
		}
		//Destination
		Destination destination = circulation.getDestination();
		//Controle du l'immatriculation
		List<Immatriculation> lstImmaDest = destination.getOrganisationDetaillee().getImmatriculation();
		// A destination with more than two immatriculations gets only J058; none of the checks
		// below run for it.
		if (lstImmaDest.size() <= 2)
		{
			boolean testNumeroSiren = false;
			boolean numeroSirenOk = false;
			boolean numeroExploitationOk = false;
			boolean numeroAgrementOk = false;
			// When two immatriculations are given, one of them must be a NumeroSIREN, or J059 is
			// added after the loop.
			if (lstImmaDest.size() == 2)
				testNumeroSiren = true;
			
			for (Immatriculation immatDest : lstImmaDest)
			{
				// A NumeroExploitation must pass the national format unless it is "Numero
				// Inexistant"; in that case the destination must give an address with postal code
				// and locality and a person with last and first name, or J035.
				if (immatDest.getTypeIdentifiant().value().equals(IMMA_NUM_EXPLOIT))
				{
					numeroExploitationOk = true;
					//numero d'exploitation
					if (!immatDest.getIdentifiant().equals(NUM_INEXISTANT) && !Utils.isIdentifiantNational(immatDest.getIdentifiant()))
						gestionAnomalie("J032",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
					
					if (immatDest.getIdentifiant().equals(NUM_INEXISTANT))
					{
						if (destination.getOrganisationDetaillee().getAdresse() == null || destination.getOrganisationDetaillee().getPersonne() == null)
							gestionAnomalie("J035",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
						else
						{
							Adresse adresse = destination.getOrganisationDetaillee().getAdresse();
							Personne personne = destination.getOrganisationDetaillee().getPersonne();
							// The postal code is refused when empty as well as null, while
							// locality and names are refused only when null.
							if (adresse.getCodePostal() == null || adresse.getCodePostal().equals("") || adresse.getLocalite() == null
									|| personne.getNomDeFamille() == null
									|| personne.getPrenom() == null)
								gestionAnomalie("J035",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
						}
						
					}
				}
				else if (immatDest.getTypeIdentifiant().value().equals(IMMA_NUM_SIREN))
				{
					numeroSirenOk = true;
					//controle du format du numero SIREN
					if (!Utils.isNumeroSiren(immatDest.getIdentifiant()) || !Utils.isLuhn(immatDest.getIdentifiant()) || "000000000".equals(immatDest.getIdentifiant()))
						gestionAnomalie("J030",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
				}
				else if (immatDest.getTypeIdentifiant().value().equals(IMMA_NUM_AGREMENT))
				{
					numeroAgrementOk = true;
					//numero d'agrement
					if (!Utils.isAgrementSanitaire(immatDest.getIdentifiant()))
						gestionAnomalie("J031",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
				}
				else if (immatDest.getTypeIdentifiant().value().equals(IMMA_CERTIF_UE)
						|| immatDest.getTypeIdentifiant().value().equals(IMMA_CERTIF_PAYS_TIERS))
				{
					
					if (!immatDest.getIdentifiant().equals(ETRANGER))
						gestionAnomalie("J037",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
					//certificat
					if (circulation.getDestination().getOrganisationDetaillee().getNumeroCertificat() != null && !circulation.getDestination().getOrganisationDetaillee().getNumeroCertificat().equals(""))
					{
						if (Utils.isValeurUniquementZero(circulation.getDestination().getOrganisationDetaillee().getNumeroCertificat()))
							gestionAnomalie("J038",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
					}
					else
						gestionAnomalie("J038",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
					
					if (circulation.getVehiculeUtilise() == null || circulation.getOrganisationTransport() == null)
						gestionAnomalie("J043",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
				}
				else
					gestionAnomalie("J039",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
				
				// The reverse rule: "ETRANGER" is allowed only with a certificate type, so
				// "ETRANGER" under NumeroExploitation gets J037.
				if (immatDest.getIdentifiant().equals(ETRANGER))
				{
					if (!immatDest.getTypeIdentifiant().value().equals(IMMA_CERTIF_UE) && !immatDest.getTypeIdentifiant().value().equals(IMMA_CERTIF_PAYS_TIERS))
						gestionAnomalie("J037",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
				}
				
				// A foreign or nonexistent destination must not carry an actor category; a
				// non-empty one gives J161.
				if (immatDest.getIdentifiant().equals(ETRANGER) || immatDest.getIdentifiant().equals(NUM_INEXISTANT))
				{
					if (destination.getCategorieActeur() != null && !"".equals(destination.getCategorieActeur()))
						gestionAnomalie("J161",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
				}
				
				// Every other destination immatriculation needs an actor category; a null or empty
				// one gives J039, merged with any J039 above.
				if (! immatDest.getIdentifiant().equals(NUM_INEXISTANT)
						&& ! immatDest.getTypeIdentifiant().value().equals(IMMA_CERTIF_UE) && ! immatDest.getTypeIdentifiant().value().equals(IMMA_CERTIF_PAYS_TIERS))
				{
					if (destination.getCategorieActeur() == null || "".equals(destination.getCategorieActeur()))
						gestionAnomalie("J039",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
				}
			}
			
			if (testNumeroSiren && !numeroSirenOk)
			{
				//Deux immatriculations saisies sans numero SIREN
				gestionAnomalie("J059",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
			}
			
			// A destination known only by SIREN, with neither exploitation nor approval number,
			// needs a vehicle and transport organisation, or J042.
			if (numeroSirenOk && !numeroExploitationOk && !numeroAgrementOk)
			{
				if (circulation.getVehiculeUtilise() == null || circulation.getOrganisationTransport() == null)
					gestionAnomalie("J042",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
			}
			
			//categorie acteur
			if (destination.getCategorieActeur() != null)
			{
				// Categories 10, 31 and 32 need a NumeroExploitation (J050), category 40 a
				// NumeroAgrementSanitaire (J051), and category 34 a NumeroSIREN (J049).
				if (destination.getCategorieActeur().equals(CATEGORIE_ACTEUR_10)
						|| destination.getCategorieActeur().equals(CATEGORIE_ACTEUR_31)
						|| destination.getCategorieActeur().equals(CATEGORIE_ACTEUR_32))
				{
					if (!numeroExploitationOk)
						gestionAnomalie("J050",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
				}
			}
			
			if (destination.getCategorieActeur() != null)
			{
				if (destination.getCategorieActeur().equals(CATEGORIE_ACTEUR_40))
				{
					if (!numeroAgrementOk)
						gestionAnomalie("J051",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
				}
			}
			
			if (destination.getCategorieActeur() != null)
			{
				if (destination.getCategorieActeur().equals(CATEGORIE_ACTEUR_34))
				{
					if (!numeroSirenOk)
						gestionAnomalie("J049",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
				}
			}
		}
		else
		{
			gestionAnomalie("J058",validation,chargement.getExploitationChargement(),null,versionSchemaReference);
		}
		// The flag is recomputed here because these checks run after ControleBalisesGenerales has
		// set it.
		validation.setQualification(validation.getAnomalie().size() == 0);
		circulation.setValidation(validation);
	}

	/**
	 * Mirror of the loading circulation check for created unloading circulations: J064, J041, J046
	 * and J016 match J063, J040, J044 and J015, and the provenance takes the destination's place.
	 * The provenance has no approval-number branch, and its nonexistent-exploitation details give
	 * J142.
	 */
	private static void ControlerCirculationOrienteeDechargement(CirculationOrienteeDechargement circulation, String versionSchemaReference)
	{
		Validation validation = circulation.getValidation();
		if (validation == null)
			validation = new Validation();

		//controle de l'immatriculation du createur
		//Delegataire
		List<Immatriculation> lstImmaCreateur = circulation.getCreateur().getImmatriculation();
		for (Immatriculation immatCrea : lstImmaCreateur)
		{
			if (immatCrea.getTypeIdentifiant().value().equals(IMMA_NUM_DELEGATAIRE))
			{
				gestionAnomalie("J064",validation,null,null,versionSchemaReference);
			}
		}
		
		//Balise temoin de delegation
		Dechargement dechargement = circulation.getDechargement();
		if (dechargement.isTemoinDelegation())
			gestionAnomalie("J041",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
		//Categorie acteur 10 : vehicule et organisation de transport requis
		if (dechargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_10))
		{
			if (circulation.getVehiculeUtilise() == null || circulation.getOrganisationTransport() == null)
				gestionAnomalie("J046",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
		}
		
		//Identite
		List<Immatriculation> lstImma = dechargement.getExploitationDeDechargement().getImmatriculation();
		for (Immatriculation immatriculation : lstImma)
		{
			//Numero d'immatriculation
			if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_EXPLOIT)
					|| immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_AGREMENT))
			{
				Organisation createur = circulation.getCreateur();
				List<Immatriculation> lstImmaCrea = createur.getImmatriculation();
				for (Immatriculation immatCrea : lstImmaCrea)
				{
					if (immatCrea.getTypeIdentifiant().value().equals(IMMA_CODE_MOIPG))
					{
						String identifiant = immatCrea.getIdentifiant();
						if (identifiant.length() != 6  || !identifiant.endsWith("IPG"))
							gestionAnomalie("J016",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
						else 
						{
							if (identifiant.charAt(0) == '0')
							{
								// An approval number always uses positions 1 and 2 of a code
								// starting with '0', even "2A" or "2B": code "02AIPG" requires
								// "2A" at offset 2 of the approval number, while an exploitation
								// number requires "20".
								if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_AGREMENT)
										|| !identifiant.subSequence(1, 3).equals("2A") && !identifiant.subSequence(1, 3).equals("2B"))
								{
									if (!immatriculation.getIdentifiant().startsWith(identifiant.substring(1, 3), 2))
										gestionAnomalie("J016",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
								}
									
								if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_EXPLOIT)
										&& (identifiant.subSequence(1, 3).equals("2A") || identifiant.subSequence(1, 3).equals("2B")))
								{
									if (!immatriculation.getIdentifiant().startsWith("20", 2))
										gestionAnomalie("J016",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
								}
							}
							else if (identifiant.charAt(0) == '0' || identifiant.subSequence(0, 3).equals("974"))
							{
								// Reached only for codes not starting with '0'; "974" requires
								// "98" at offset 2, as in the loading check.
								if (identifiant.charAt(0) != '0' && identifiant.subSequence(0, 3).equals("974")) {
									if (!immatriculation.getIdentifiant().startsWith("98", 2))
										gestionAnomalie("J016",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
								}
								
							}
							else
							{
								if (!immatriculation.getIdentifiant().startsWith(identifiant.substring(0, 3), 2))
									gestionAnomalie("J016",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
							}
						}
					}
					else
					{
						if (!immatCrea.getIdentifiant().equals(immatriculation.getIdentifiant()))
							gestionAnomalie("J016",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
					}
				}
			}
		}
		//Provenance
		Provenance provenance = circulation.getProvenance();
		//Controle du l'immatriculation
		List<Immatriculation> lstImmaDest = provenance.getOrganisationDetaillee().getImmatriculation();
		// More than two provenance immatriculations give only J058, but the provenance category
		// check at the end still runs.
		if (lstImmaDest.size() <= 2)
		{
			boolean testNumeroSiren = false;
			boolean numeroSirenOk = false;
			boolean numeroExploitationOk = false;
			boolean numeroInexistantOk = false;
			if (lstImmaDest.size() == 2)
				testNumeroSiren = true;
			
			for (Immatriculation immatDest : lstImmaDest)
			{
				if (immatDest.getTypeIdentifiant().value().equals(IMMA_NUM_EXPLOIT))
				{
					numeroExploitationOk = true;
					//numero d'exploitation
					if (! immatDest.getIdentifiant().equals(NUM_INEXISTANT) && !Utils.isIdentifiantNational(immatDest.getIdentifiant()))
						gestionAnomalie("J033",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
					
					// Records that the provenance exploitation is "Numero Inexistant", for the
					// category rule after the loop.
					if (immatDest.getIdentifiant().equals(NUM_INEXISTANT))
						numeroInexistantOk = true;
				}
				else if (immatDest.getTypeIdentifiant().value().equals(IMMA_NUM_SIREN))
				{
					numeroSirenOk = true;
					//controle du format du numero SIREN
					if (!Utils.isNumeroSiren(immatDest.getIdentifiant()) || !Utils.isLuhn(immatDest.getIdentifiant()) ||  "000000000".equals(immatDest.getIdentifiant()))
						gestionAnomalie("J030",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
				}
				else if (immatDest.getTypeIdentifiant().value().equals(IMMA_CERTIF_UE)
						|| immatDest.getTypeIdentifiant().value().equals(IMMA_CERTIF_PAYS_TIERS))
				{
					
					if (!immatDest.getIdentifiant().equals(ETRANGER))
						gestionAnomalie("J037",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
					//certificat
					if (circulation.getProvenance().getOrganisationDetaillee().getNumeroCertificat() != null && !circulation.getProvenance().getOrganisationDetaillee().getNumeroCertificat().equals(""))
					{
						if (Utils.isValeurUniquementZero(circulation.getProvenance().getOrganisationDetaillee().getNumeroCertificat()))
							gestionAnomalie("J038",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
					}
					else
						gestionAnomalie("J038",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
					
					if (circulation.getVehiculeUtilise() == null || circulation.getOrganisationTransport() == null)
						gestionAnomalie("J054",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
				}
				else
					gestionAnomalie("J048",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
				
				if (immatDest.getIdentifiant().equals(ETRANGER))
				{
					if (! immatDest.getTypeIdentifiant().value().equals(IMMA_CERTIF_UE) && ! immatDest.getTypeIdentifiant().value().equals(IMMA_CERTIF_PAYS_TIERS))
						gestionAnomalie("J037",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
				}
				
				// For a nonexistent provenance exploitation each missing item (postal code,
				// locality, whole address, last name, first name, whole person) adds J142; all
				// merge into one anomaly for the unloading exploitation.
				if (immatDest.getTypeIdentifiant().value().equals(IMMA_NUM_EXPLOIT)
						&& immatDest.getIdentifiant().equals(NUM_INEXISTANT))
				{
					//Ville
					if (provenance.getOrganisationDetaillee().getAdresse() != null)
					{
						//adresse
						if (provenance.getOrganisationDetaillee().getAdresse().getCodePostal() == null 
								|| "".equals(provenance.getOrganisationDetaillee().getAdresse().getCodePostal()))
							gestionAnomalie("J142",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
						if (provenance.getOrganisationDetaillee().getAdresse().getLocalite() == null 
								|| "".equals(provenance.getOrganisationDetaillee().getAdresse().getLocalite()))
							gestionAnomalie("J142",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
					}
					else
						gestionAnomalie("J142",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
					//Personne
					if (provenance.getOrganisationDetaillee().getPersonne() != null)
					{
						//Nom
						if (provenance.getOrganisationDetaillee().getPersonne().getNomDeFamille() == null 
								|| "".equals(provenance.getOrganisationDetaillee().getPersonne().getNomDeFamille()))
							gestionAnomalie("J142",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
						//Prenom
						if (provenance.getOrganisationDetaillee().getPersonne().getPrenom() == null 
								|| "".equals(provenance.getOrganisationDetaillee().getPersonne().getPrenom()))
							gestionAnomalie("J142",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
					}
					else
						gestionAnomalie("J142",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
				}
				
				if (immatDest.getIdentifiant().equals(ETRANGER) || immatDest.getIdentifiant().equals(NUM_INEXISTANT))
				{
					if (provenance.getCategorieActeur() != null && !"".equals(provenance.getCategorieActeur()))
						gestionAnomalie("J161",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
				}
				
				if (! immatDest.getIdentifiant().equals(NUM_INEXISTANT) && ! immatDest.getTypeIdentifiant().value().equals(IMMA_CERTIF_UE) && ! immatDest.getTypeIdentifiant().value().equals(IMMA_CERTIF_PAYS_TIERS))
				{
					if (provenance.getCategorieActeur() == null || "".equals(provenance.getCategorieActeur()))
						gestionAnomalie("J048",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
				}
			}
			
			if (testNumeroSiren && !numeroSirenOk)
			{
				//Deux immatriculations saisies sans numero SIREN
				gestionAnomalie("J059",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
			}
			
			// A provenance known only by SIREN needs a vehicle and transport organisation, or
			// J053.
			if (numeroSirenOk && !numeroExploitationOk)
			{
				if (circulation.getVehiculeUtilise() == null || circulation.getOrganisationTransport() == null)
					gestionAnomalie("J053",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
			}
			
			//categorie acteur
			if (provenance.getCategorieActeur() != null)
			{
				// Categories 10, 31 and 32 need a NumeroExploitation (J055) and category 34 a
				// NumeroSIREN (J056).
				if (provenance.getCategorieActeur().equals(CATEGORIE_ACTEUR_10)
						|| provenance.getCategorieActeur().equals(CATEGORIE_ACTEUR_31)
						|| provenance.getCategorieActeur().equals(CATEGORIE_ACTEUR_32))
				{
					if (!numeroExploitationOk)
						gestionAnomalie("J055",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
				}
			}
			
			if (provenance.getCategorieActeur() != null)
			{
				if (provenance.getCategorieActeur().equals(CATEGORIE_ACTEUR_34))
				{
					if (!numeroSirenOk)
						gestionAnomalie("J056",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
				}
			}
			
			// A "Numero Inexistant" provenance is accepted only when the unloading is in category
			// 40; otherwise J057.
			if (!dechargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_40))
			{
				if (numeroExploitationOk && numeroInexistantOk)
					gestionAnomalie("J057",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
			}
		}
		else
		{
			gestionAnomalie("J058",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
		}
		//categorie acteur
		if (provenance.getCategorieActeur() != null)
		{
			// Provenance categories outside 10, 31, 32 and 34 give J034; a null category is not
			// checked.
			if (!provenance.getCategorieActeur().equals(CATEGORIE_ACTEUR_10) 
					&& !provenance.getCategorieActeur().equals(CATEGORIE_ACTEUR_31) && !provenance.getCategorieActeur().equals(CATEGORIE_ACTEUR_32)
					&& !provenance.getCategorieActeur().equals(CATEGORIE_ACTEUR_34))
			{
				gestionAnomalie("J034",validation,dechargement.getExploitationDeDechargement(),null,versionSchemaReference);
			}
		}
		validation.setQualification(validation.getAnomalie().size() == 0);
		circulation.setValidation(validation);
		return ;
	}

	/**
	 * Adds an anomaly to a validation, or extends an existing one. The key is the code plus the
	 * exploitation number: an existing anomaly with the same code matches when both have no
	 * exploitation number or when the numbers are equal, and then only the animal, if any, is
	 * appended. E.g. J150 raised for two sheep of one exploitation gives one anomaly listing both
	 * animals, whereas J052 for two different exploitations gives two anomalies.
	 */
	private static void gestionAnomalie(String codeErreur, Validation validation, Organisation organisation,NumeroAnimal numeroAnimal, String versionSchemaReference)
	{
		boolean existe = false;
		String numExploitation = "";
		String numAnimal ="";
		Anomalie anomalieAModifier = null;
		List<Anomalie> lstAnomalie;
		if (organisation != null)
		{
			List<Immatriculation> listImmat = organisation.getImmatriculation();
			// Only NumeroExploitation immatriculations are used, and with several the last one
			// wins; an organisation without one acts like no organisation.
			for (Immatriculation immatriculation : listImmat)
			{
				if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_EXPLOIT))
				{
					numExploitation = immatriculation.getIdentifiant();
				}
			}
		}
		
		if (numeroAnimal != null)
		{
			numAnimal= numeroAnimal.getIdentifiantAnimal();
		}
		
		if (validation.getAnomalie() != null)
		{
			if (!validation.getAnomalie().isEmpty())
			{
				lstAnomalie = validation.getAnomalie();
				for (Anomalie anomalie : lstAnomalie)
				{
					// The string code is converted through OCAnomalyCodeType.fromValue, so every
					// code passed here must be a value of that enum.
					if (anomalie.getCodeAnomalie().equals(OCAnomalyCodeType.fromValue(codeErreur)))
					{
						// An existing anomaly without a detail, or with a detail but no
						// exploitation, matches only a call that also has no exploitation number.
						if (anomalie.getDetailAnomalie() == null)
						{
							if (numExploitation == null || "".equals(numExploitation))
							{
								existe = true;
								anomalieAModifier = anomalie;
								break;
							}
							continue;
						}
						if (anomalie.getDetailAnomalie().getExploitation() == null)
						{
							if (numExploitation == null || "".equals(numExploitation))
							{
								existe = true;
								anomalieAModifier = anomalie;
								break;
							}
							continue;
						}
						// The existing anomaly's exploitation is compared through its first
						// immatriculation, which is the one this method builds below.
						if (anomalie.getDetailAnomalie().getExploitation().getImmatriculation().get(0).getIdentifiant().equals(numExploitation))
						{
							existe = true;
							anomalieAModifier = anomalie;
							break;
						}
					}
				}
			}
		}
		if (!existe)
		{
			Anomalie anomalie = new Anomalie();
			anomalie.setCodeAnomalie(OCAnomalyCodeType.fromValue(codeErreur));
			// New anomalies always get type "1", and their label is the message for the code in
			// the given schema version.
			anomalie.setTypeAnomalie("1");
			anomalie.setLibelleAnomalie(MsgErr.getMsgErr(codeErreur,versionSchemaReference));
			// A detail is created only when an exploitation number or an animal number is known;
			// otherwise the anomaly has just code, type and label.
			if ((numExploitation != null && !"".equals(numExploitation))
					|| (numAnimal != null && !"".equals(numAnimal)))
			{
				DetailAnomalie detailAnomalie = new DetailAnomalie();
				if (numExploitation != null && !"".equals(numExploitation))
				{
					Organisation exploitation = new Organisation();
					Immatriculation immatriculation= new Immatriculation();
					immatriculation.setIdentifiant(numExploitation);
					immatriculation.setTypeIdentifiant(OCRegistrationIdentifiantTypeType.fromValue(IMMA_NUM_EXPLOIT));
					exploitation.getImmatriculation().add(immatriculation);
					detailAnomalie.setExploitation(exploitation);
				}
				if (numAnimal != null && !"".equals(numAnimal))
				{
					// The animal object itself is stored in the detail, not a copy of its number.
					detailAnomalie.getNumeroAnimal().add(numeroAnimal);
				}
				
				anomalie.setDetailAnomalie(detailAnomalie);
			}
			validation.getAnomalie().add(anomalie);
			// Qualification is set false at once; the callers recompute it from the final list
			// once all checks are done.
			validation.setQualification(false);
		}
		else
		{
			// A repeat with an animal adds that animal to the existing anomaly; a repeat without
			// one changes nothing.
			if (numAnimal != null && !"".equals(numAnimal))
			{
				anomalieAModifier.getDetailAnomalie().getNumeroAnimal().add(numeroAnimal);
			}
		}
	}
	
	/**
	 * Adds J052 when an event's date and time are later than the file's creation date. A null date
	 * skips the check; a null time compares the date with its own time and zone.
	 */
	private static void ControleDate(XMLGregorianCalendar date, XMLGregorianCalendar heure,Organisation organisation, Validation validation , String versionSchemaReference)
	{
		XMLGregorianCalendar dateHeure = null;
		if (date != null)
		{
			// The clone keeps the event's own date unchanged when time and zone are applied.
			dateHeure = (XMLGregorianCalendar) date.clone();
			if ( heure != null)
			{
				// Time of day and timezone come from the separate time value, e.g. a date with
				// 10:15:00+01:00 becomes that date at 10:15 in the +01:00 zone.
				dateHeure.setTimezone(heure.getTimezone());
				dateHeure.setTime(heure.getHour(),heure.getMinute(),heure.getSecond());
			}
			// LESSER means the creation date is strictly before the event; an equal, earlier or
			// indeterminate comparison adds nothing.
			if (dateCreation.compare(dateHeure) == DatatypeConstants.LESSER)
				gestionAnomalie("J052",validation,organisation,null,versionSchemaReference);
			
		}
	}
}
