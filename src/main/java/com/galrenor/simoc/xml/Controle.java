/*
 * Validates a parsed movement notification and then rewrites the same object as its reply.
 * VerifierCoherence first runs header checks, which write message strings into a list the caller
 * supplies. It then gives each collecte and each loading or unloading circulation a Validation
 * holding Anomalie entries, counts those anomalies into the notification's error count and reject
 * flag, and returns whether the file is accepted. PreparerReponse afterwards stamps a new UTC
 * creation time and swaps issuer with owner, and each record's creator with its recipient. Shared
 * static state is a set of code lists loaded once from a resource bundle, plus the notification
 * creation date that the date checks compare against.
 */
package com.galrenor.simoc.xml;

import com.galrenor.simoc.xmlObject.Adresse;
import com.galrenor.simoc.xmlObject.Anomalie;
import com.galrenor.simoc.xmlObject.Chargement;
import com.galrenor.simoc.xmlObject.CirculationOrienteeChargement;
import com.galrenor.simoc.xmlObject.CirculationOrienteeDechargement;
import com.galrenor.simoc.xmlObject.Collecte;
import com.galrenor.simoc.xmlObject.Dechargement;
import com.galrenor.simoc.xmlObject.Destination;
import com.galrenor.simoc.xmlObject.Immatriculation;
import com.galrenor.simoc.xmlObject.NotificationMouvementLotOvinCaprin;
import com.galrenor.simoc.xmlObject.OCAnomalyCodeType;
import com.galrenor.simoc.xmlObject.Organisation;
import com.galrenor.simoc.xmlObject.OrganisationTransport;
import com.galrenor.simoc.xmlObject.Party;
import com.galrenor.simoc.xmlObject.Personne;
import com.galrenor.simoc.xmlObject.Provenance;
import com.galrenor.simoc.xmlObject.Registration;
import com.galrenor.simoc.xmlObject.Validation;
import com.galrenor.simoc.xmlObject.Vehicule;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Every member is static, so the class is used without instances. Its only mutable state is the
 * bundle-derived code lists, built once, and dateCreation, which each VerifierCoherence call
 * rewrites.
 */
public class Controle {
    /**
     * Base name passed to ResourceBundle.getBundle in the static block. Each key of that bundle is
     * read as an emitter code, and its value as a comma-separated list of creator codes allowed
     * for that emitter.
     */
    private static final String FILE_NAME = "codes-references";
    private static final String KEY_CODE_EMETTEUR = "codes.emetteur";
    private static final String KEY_CODE_CREATEUR = "codes.createur";
    private static final String CODE_FR = "FR";

    /**
     * Registration types compared with getIdentifierType().value() for the issuer and the owner.
     * ControleRegistration accepts BELVR, BOPAV, BLIPG, BDELG and BNSIMOC. TYPE_BDNI is compared
     * with immatriculation types instead, and TYPE_BNOVINFOS appears only in the code action
     * check.
     */
    private static final String TYPE_BELVR = "BELVR";
    private static final String TYPE_BOPAV = "BOPAV";
    private static final String TYPE_BLIPG = "BLIPG";
    private static final String TYPE_BDELG = "BDELG";
    private static final String TYPE_BNSIMOC = "BNSIMOC";
    private static final String TYPE_BDNI = "BDNI";
    private static final String TYPE_BNOVINFOS = "BNOVINFOS";
    /**
     * Values of Immatriculation.getTypeIdentifiant().value(). isImmatriculationOk gives its own
     * anomaly code to each type it knows and J083 to any other, including the certificate types.
     */
    private static final String IMMA_NUM_EXPLOIT = "NumeroExploitation";
    private static final String IMMA_NUM_AGREMENT = "NumeroAgrementSanitaire";
    private static final String IMMA_CODE_MOIPG = "CodeMOIPG";
    private static final String IMMA_NUM_DELEGATAIRE = "NumeroStructureDelegataire";
    private static final String IMMA_NUM_SIREN = "NumeroSIREN";
    private static final String IMMA_CERTIF_ECHANGE = "CertificatEchange";
    private static final String IMMA_CERTIF_IMPORT = "CertificatImport";
    private static final String IMMA_CERTIF_UE = "CertificatUE";
    private static final String IMMA_CERTIF_PAYS_TIERS = "CertificatPaysTiers";
    /**
     * Actor categories are compared as plain strings with equals, so values such as "010" or " 10"
     * match none of them.
     */
    private static final String CATEGORIE_ACTEUR_10 = "10";
    private static final String CATEGORIE_ACTEUR_31 = "31";
    private static final String CATEGORIE_ACTEUR_32 = "32";
    private static final String CATEGORIE_ACTEUR_34 = "34";
    private static final String CATEGORIE_ACTEUR_40 = "40";
    /**
     * The only transport-organisation immatriculation type that ControleOrganisationTransport
     * inspects; if none is present, it raises J004.
     */
    private static final String TYPE_NUM_DDSV = "NumeroDDSV";
    /**
     * Accepted in place of a DDSV value, even though it would also pass the uppercase-alphanumeric
     * pattern.
     */
    private static final String INCONNU = "INCONNU";
    /**
     * Identifier required for the certificate-type immatriculations of a destination or
     * provenance. Used under any other type, it adds J037.
     */
    private static final String ETRANGER = "ETRANGER";
    /**
     * Placeholder farm number. It skips the national-number format test but requires name and
     * address details instead: J035 on the loading side, J142 and J057 on the unloading side.
     */
    private static final String NUM_INEXISTANT = "Numero Inexistant";

    /**
     * @uml.property  name="dateCreation"
     */
    private static XMLGregorianCalendar dateCreation = null;

    /**
     * @uml.property  name="codesEmetteur"
     */
    private static List<String> codesEmetteur = null;
    /**
     * @uml.property  name="codesCreateur"
     */
    private static List<String> codesCreateur = null;

    /**
     * @uml.property  name="emmetteursCreateurs"
     */
    private static HashMap<String, List<String>> emmetteursCreateurs = null;


    static {
        // Runs once, when the class is first used. Example: a key E1 with value C1,C2 gives
        // codesEmetteur [E1], puts C1 and C2 into codesCreateur, and maps E1 to [C1, C2] in
        // emmetteursCreateurs.
        codesEmetteur = new ArrayList<>();
        codesCreateur = new ArrayList<>();
        emmetteursCreateurs = new HashMap<String, List<String>>();
        // The sets drop duplicates, so a creator code listed under several emitters appears once
        // in codesCreateur. Each per-emitter list in the map keeps its own order and any repeats.
        HashSet<String> tmpEm = new HashSet<String>();
        HashSet<String> tmpCr = new HashSet<String>();
        ResourceBundle bundle = null;
        try {
            String valeur = null;
            String[] codes = null;
            // If the bundle cannot be loaded, the catch below only prints the stack trace. The
            // lists are filled after the loop, so they stay empty; then every BLIPG registration
            // gets JG996 and every CodeMOIPG immatriculation gets J086.
            bundle = ResourceBundle.getBundle(FILE_NAME);
            Enumeration<String> keys = bundle.getKeys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                if (key != null) {
                    List<String> lstTmp = new ArrayList<String>();
                    tmpEm.add(key);
                    valeur = bundle.getString(key);
                    // split does not trim. A value written as C1, C2 stores " C2" with its leading
                    // space, and that entry matches only an identifier that has the same space.
                    codes = valeur.split(",");
                    for (String code : codes) {
                        tmpCr.add(code);
                        lstTmp.add(code);
                    }
                    emmetteursCreateurs.put(key, lstTmp);
                }
            }
            codesEmetteur.addAll(tmpEm);
            codesCreateur.addAll(tmpCr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for validating one notification. nomFichier decides whether the JG907
     * reply-field check runs, and versionSchemaReference selects the message texts through MsgErr.
     * Header problems end up as strings in erreursEntete, record problems as anomalies inside each
     * record. The result is true only when both are absent.
     */
    public static boolean VerifierCoherence(NotificationMouvementLotOvinCaprin mvtOC, List<String> erreursEntete,
                                            String nomFichier, String versionSchemaReference) {
        int nbErr = 0;
        // Cleared at the start, so a caller can reuse one list for several files; messages from
        // the previous call are lost.
        erreursEntete.clear();
        // Stored before any check because ControleDate compares every event date with it. Being a
        // single static field, it always holds the creation date of the notification most recently
        // passed to this method.
        dateCreation = mvtOC.getCreation();
        // Order matters here. The header step may give the first record a fresh Validation
        // carrying J060 or J061. The later steps reuse an existing Validation rather than replace
        // it, so those anomalies survive into the count below.
        ControlerEntete(mvtOC, erreursEntete, nomFichier, versionSchemaReference);
        // Sets a Validation on every collecte and on every circulation of a non-empty list. The
        // counting loops further down rely on this when they dereference getValidation() directly.
        ControleBalisesGenerales(mvtOC, versionSchemaReference);

        if (mvtOC.getCirculationOrienteeChargement() != null && !mvtOC.getCirculationOrienteeChargement().isEmpty()) {
            List<CirculationOrienteeChargement> lst = mvtOC.getCirculationOrienteeChargement();
            for (CirculationOrienteeChargement circulationOrienteeChargement : lst) {
                // Adds the detailed loading checks to the Validation that ControleBalisesGenerales
                // left on the circulation, then recomputes its qualification over all of its
                // anomalies.
                ControlerCirculationOrienteeChargement(circulationOrienteeChargement, versionSchemaReference);
            }
        }

        if (mvtOC.getCirculationOrienteeDechargement() != null
                && !mvtOC.getCirculationOrienteeDechargement().isEmpty()) {
            List<CirculationOrienteeDechargement> lst = mvtOC.getCirculationOrienteeDechargement();
            for (CirculationOrienteeDechargement circulationOrienteeDechargement : lst) {
                ControlerCirculationOrienteeDechargement(circulationOrienteeDechargement, versionSchemaReference);
            }
        }

        if (mvtOC.getCollecte() != null) {
            List<Collecte> collectes = mvtOC.getCollecte();
            for (Collecte collecte : collectes) {
                // nbErr counts anomalies, not records, so one collecte carrying three anomalies
                // adds 3.
                nbErr += collecte.getValidation().getAnomalie().size();
            }
        }
        if (mvtOC.getCirculationOrienteeChargement() != null) {
            List<CirculationOrienteeChargement> lst = mvtOC.getCirculationOrienteeChargement();
            for (CirculationOrienteeChargement circulationOrienteeChargement : lst) {
                nbErr += circulationOrienteeChargement.getValidation().getAnomalie().size();
            }
        }
        if (mvtOC.getCirculationOrienteeDechargement() != null) {
            List<CirculationOrienteeDechargement> lst = mvtOC.getCirculationOrienteeDechargement();
            for (CirculationOrienteeDechargement circulationOrienteeDechargement : lst) {
                nbErr += circulationOrienteeDechargement.getValidation().getAnomalie().size();
            }

        }
        // Example: two collectes with 2 and 0 anomalies plus one loading circulation with 1 give
        // nbErr 3. NbEvtErreur becomes 3 and the file is marked rejected.
        mvtOC.setNbEvtErreur(new Long(nbErr));
        // The reject flag depends only on record anomalies. Header messages in erreursEntete do
        // not set it, but they still make the method return false.
        if (nbErr > 0) {
            mvtOC.setFichierRejete(true);
        } else {
            mvtOC.setFichierRejete(false);
        }

        // on vérifie que le fichier et accepté
        if (mvtOC.isFichierRejete() || erreursEntete.size() != 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Turns the validated request into its reply in place. Call it after VerifierCoherence, for
     * two reasons. It overwrites the creation date that VerifierCoherence copies into
     * dateCreation. It also fills the origin reference that the header check reports as JG907 for
     * files named SIMOC_. Validations, the error count and the reject flag set earlier are left as
     * they are.
     */
    public static void PreparerReponse(NotificationMouvementLotOvinCaprin mvtOC) {
        // The reply refers back to the request by copying the request's identification into
        // DocumentOrigine.
        mvtOC.setDocumentOrigine(mvtOC.getIdentification());
        // Current time in a UTC calendar; setTimezone(0) below makes the XML value carry an
        // explicit zero offset, counted in minutes.
        GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        gc.setTimeInMillis(System.currentTimeMillis());
        DatatypeFactory df = null;
    	try {
    		df = DatatypeFactory.newInstance();
    	} catch (DatatypeConfigurationException e) {
    		System.err.println(e.getMessage());
    	}
    	XMLGregorianCalendar dd = df.newXMLGregorianCalendar(gc);
    	dd.setTimezone(0);
        mvtOC.setCreation(dd);

        // inversion de l'émetteur et du destinataire
        Party issuer = mvtOC.getIssuer();
        // The local variable keeps the old issuer while the owner is written over it, so the two
        // parties end up exchanged.
        mvtOC.setIssuer(mvtOC.getOwner());
        mvtOC.setOwner(issuer);

        // Each collecte swaps creator and recipient the same way as the header parties, through a
        // temporary variable.
        List<Collecte> collectes = mvtOC.getCollecte();
        for (Collecte collecte : collectes) {
            Organisation createur = collecte.getCreateur();
            collecte.setCreateur(collecte.getDestinataire());
            collecte.setDestinataire(createur);
        }

        // Loading and then unloading circulations get the same swap; a missing or empty list is
        // skipped.
        if (mvtOC.getCirculationOrienteeChargement() != null
                && !mvtOC.getCirculationOrienteeChargement().isEmpty()) {
            List<CirculationOrienteeChargement> lstCirculation = mvtOC.getCirculationOrienteeChargement();
            for (CirculationOrienteeChargement circuCharge : lstCirculation) {
                Organisation createur = circuCharge.getCreateur();
                circuCharge.setCreateur(circuCharge.getDestinataire());
                circuCharge.setDestinataire(createur);
            }
        }
        if (mvtOC.getCirculationOrienteeDechargement() != null
                && !mvtOC.getCirculationOrienteeDechargement().isEmpty()) {
            List<CirculationOrienteeDechargement> lstCirculation = mvtOC.getCirculationOrienteeDechargement();
            for (CirculationOrienteeDechargement circuDecharge : lstCirculation) {
                Organisation createur = circuDecharge.getCreateur();
                circuDecharge.setCreateur(circuDecharge.getDestinataire());
                circuDecharge.setDestinataire(createur);
            }

        }

    }

    /**
     * Header-level checks that write message strings into erreursEntete. They cover the issuer and
     * owner registrations, reply-only content in files named SIMOC_, the record kinds allowed for
     * the issuer type, and the record count. Besides messages, this method may attach a J060 or
     * J061 Validation to the first record of a list; that is how a record kind forbidden for the
     * issuer is reported.
     */
    private static void ControlerEntete(NotificationMouvementLotOvinCaprin mvtOC,
            List<String> erreursEntete, String nomFichier, String versionSchemaReference) {

        int nbEnregistrement = 0;
        // Set by any reply-only marker found below. However many markers are found, it produces a
        // single JG907.
        boolean erreurJG907 = false;

        // Contrôle Issuer et Owner
        ControlerIssuerOwner(mvtOC.getIssuer().getRegistration(), mvtOC.getOwner()
                .getRegistration(), erreursEntete, versionSchemaReference);

        // Contrôle Fichier Réponse
        if (nomFichier.startsWith("SIMOC_")) {
            // A file whose name starts with SIMOC_ must not already carry reply content: an origin
            // document, a reject flag or an error count. These are the fields that
            // VerifierCoherence and PreparerReponse fill in. The prefix test is case-sensitive, so
            // simoc_x.xml skips the check.
            if (mvtOC.getDocumentOrigine() != null 
            		|| mvtOC.isFichierRejete() != null 
            		|| mvtOC.getNbEvtErreur() != null) {
                erreurJG907 = true;
            } else {
                // These are labelled if-blocks. The break leaves both the loop and the block at
                // the first record whose Validation has an anomaly list or a qualification,
                // because one such record is enough for JG907.
                boucleCirculationCharge: if (mvtOC.getCirculationOrienteeChargement() != null
                        && !mvtOC.getCirculationOrienteeChargement().isEmpty()) {
                    List<CirculationOrienteeChargement> lst = mvtOC.getCirculationOrienteeChargement();
                    for (CirculationOrienteeChargement circulationOrienteeChargement : lst) {
                        // This check runs before the J060/J061 step below, so Validations created
                        // by this method are not mistaken for incoming ones.
                        if (circulationOrienteeChargement.getValidation() != null) {
                            if (circulationOrienteeChargement.getValidation().getAnomalie() != null
                                    || circulationOrienteeChargement.getValidation().isQualification() != null) {
                                erreurJG907 = true;
                                break boucleCirculationCharge;
                            }
                        }
                    }
                }

                boucleCirculationDecharge: if (mvtOC.getCirculationOrienteeDechargement() != null
                        && !mvtOC.getCirculationOrienteeDechargement().isEmpty()) {
                    List<CirculationOrienteeDechargement> lst = mvtOC.getCirculationOrienteeDechargement();
                    for (CirculationOrienteeDechargement circulationOrienteeDechargement : lst) {
                        if (circulationOrienteeDechargement.getValidation() != null) {
                            if (circulationOrienteeDechargement.getValidation().getAnomalie() != null
                                    || circulationOrienteeDechargement.getValidation().isQualification() != null) {
                                erreurJG907 = true;
                                break boucleCirculationDecharge;
                            }
                        }
                    }
                }

                // Collectes are tested only for null; an empty list simply runs no iterations.
                boucleCollecte: if (mvtOC.getCollecte() != null) {
                    List<Collecte> collectes = mvtOC.getCollecte();
                    for (Collecte collecte : collectes) {
                        if (collecte.getValidation() != null) {
                            if (collecte.getValidation().getAnomalie() != null
                                    || collecte.getValidation().isQualification() != null) {
                                erreurJG907 = true;
                                break boucleCollecte;
                            }
                        }
                    }
                }
            }

            if (erreurJG907) {
                // Header codes are stored as MsgErr message strings, not as Anomalie objects, and
                // they do not count toward nbErr.
                erreursEntete.add(MsgErr.getMsgErr("JG907", versionSchemaReference));
            }
        }

        // Contrôle notification
        if (mvtOC.getIssuer().getRegistration().getIdentifierType().value()
                .equals(TYPE_BDELG)) {
            // An issuer of type BDELG may not send circulations, and every other issuer type may
            // not send collectes. Each violation is reported once per list, on the first element
            // only. It uses a new Validation that replaces any the record had, and
            // ControleBalisesGenerales later adds to that same object.
            if (mvtOC.getCirculationOrienteeChargement() != null
                    && !mvtOC.getCirculationOrienteeChargement().isEmpty()) {
                Validation validation = new Validation();
                validation.getAnomalie().add(creerAnomalie("J060", versionSchemaReference));
                // Qualification false marks the record invalid straight away;
                // ControleBalisesGenerales later recomputes it from the full anomaly list.
                validation.setQualification(false);
                mvtOC.getCirculationOrienteeChargement().get(0).setValidation(validation);
            }
            if (mvtOC.getCirculationOrienteeDechargement() != null
                    && !mvtOC.getCirculationOrienteeDechargement().isEmpty()) {
                Validation validation = new Validation();
                validation.getAnomalie().add(creerAnomalie("J060", versionSchemaReference));
                validation.setQualification(false);
                mvtOC.getCirculationOrienteeDechargement().get(0).setValidation(validation);
            }
        } else {
            // Every issuer type other than BDELG reaches this branch, including unknown types
            // already reported as JG993.
            if (mvtOC.getCollecte() != null && !mvtOC.getCollecte().isEmpty()) {
                Validation validation = new Validation();
                validation.getAnomalie().add(creerAnomalie("J061", versionSchemaReference));
                validation.setQualification(false);
                mvtOC.getCollecte().get(0).setValidation(validation);
            }
        }

        // Record total across the three lists. Example: 3 collectes, 2 loading and 0 unloading
        // circulations give 5, so a header LineCount of 4 raises JG900.
        if (mvtOC.getCollecte() != null) {
            nbEnregistrement = mvtOC.getCollecte().size();
        }
        if (mvtOC.getCirculationOrienteeChargement() != null
                && !mvtOC.getCirculationOrienteeChargement().isEmpty()) {
            nbEnregistrement += mvtOC.getCirculationOrienteeChargement().size();
        }
        if (mvtOC.getCirculationOrienteeDechargement() != null
                && !mvtOC.getCirculationOrienteeDechargement().isEmpty()) {
            nbEnregistrement += mvtOC.getCirculationOrienteeDechargement().size();
        }

        if (mvtOC.getLineCount() != nbEnregistrement) {
            erreursEntete.add(MsgErr.getMsgErr("JG900", versionSchemaReference));
        }

        // More than 200 records gives JG973; exactly 200 passes. JG900 and JG973 can both be
        // raised for the same file.
        if (nbEnregistrement > 200) {
            erreursEntete.add(MsgErr.getMsgErr("JG973", versionSchemaReference));
        }
    }

    // check le Issuer et le Owner
    private static void ControlerIssuerOwner(Registration issuer, Registration onwer,
            List<String> erreurs, String versionSchemaReference) {

        // controle que les identifiants des parties concernés sont valides
        ControleRegistration(issuer, erreurs, versionSchemaReference);
        // Each registration is validated on its own first. The pairing rules below run even if
        // those checks failed. Example: a BELVR issuer with an owner of unknown type gets both
        // JG993 and JG910.
        ControleRegistration(onwer, erreurs, versionSchemaReference);

        // check de la cohérence entre le type de l'Issuer et celui de l'Owner
        if (issuer.getIdentifierType().value().equals(TYPE_BELVR) && !onwer.getIdentifierType().value()
                .equals(TYPE_BLIPG)) {
            // Allowed issuer-to-owner pairs: BELVR to BLIPG (else JG910), BOPAV to BLIPG or
            // BNSIMOC (else JG911), BDELG to BNSIMOC (else JG912), BLIPG to BNSIMOC (else JG913).
            // Any other issuer type has no pairing rule. Example: a BOPAV issuer with a BDELG
            // owner gets JG911.
            erreurs.add(MsgErr.getMsgErr("JG910", versionSchemaReference));
        }
        if (issuer.getIdentifierType().value().equals(TYPE_BOPAV)
                && !onwer.getIdentifierType().value().equals(TYPE_BLIPG)
                && !onwer.getIdentifierType().value().equals(TYPE_BNSIMOC)) {
            erreurs.add(MsgErr.getMsgErr("JG911", versionSchemaReference));
        }
        if (issuer.getIdentifierType().value().equals(TYPE_BDELG)
                && !onwer.getIdentifierType().value().equals(TYPE_BNSIMOC)) {
            erreurs.add(MsgErr.getMsgErr("JG912", versionSchemaReference));
        }
        if (issuer.getIdentifierType().value().equals(TYPE_BLIPG)
                && !onwer.getIdentifierType().value().equals(TYPE_BNSIMOC)) {
            erreurs.add(MsgErr.getMsgErr("JG913", versionSchemaReference));
        }
    }

    /**
     * Checks one header registration by its type and adds at most one message. BELVR and BOPAV
     * hand the format test to Utils. BLIPG must be a key of the codes-references bundle, BDELG
     * must match a pattern, and BNSIMOC must equal one fixed literal. Every other type, including
     * BDNI and BNOVINFOS, gets JG993.
     */
    private static void ControleRegistration(Registration registration, List<String> erreurs,
            String versionSchemaReference) {

        if (registration.getIdentifierType().value().equals(TYPE_BELVR)) {
            // Numero d'identifiant national
            if (!Utils.isIdentifiantNational(registration.getIdentifier())) {
                erreurs.add(MsgErr.getMsgErr("JG995", versionSchemaReference));
            }
        } else if (registration.getIdentifierType().value().equals(TYPE_BOPAV)) {
            // Numero d'agrement sanitaire
            if (!Utils.isAgrementSanitaire(registration.getIdentifier())) {
                erreurs.add(MsgErr.getMsgErr("JG994", versionSchemaReference));
            }
        } else if (registration.getIdentifierType().value().equals(TYPE_BLIPG)) {
            // Code Emetteur interprofession reconnue par le protocole
            if (!codesEmetteur.contains(registration.getIdentifier())) {
                // Exact, case-sensitive membership in the bundle keys loaded by the static block.
                // If the bundle failed to load, every BLIPG registration fails here.
                erreurs.add(MsgErr.getMsgErr("JG996", versionSchemaReference));
            }
        } else if (registration.getIdentifierType().value().equals(TYPE_BDELG)) {
            // Numero de delegataire
            if (!registration.getIdentifier().matches("^FR[0-9a-zA-Z]{9}$")) {
                // The pattern requires FR followed by exactly nine ASCII letters or digits, eleven
                // characters in all. FR123ABC456 passes; FR123 and fr123ABC456 fail.
                erreurs.add(MsgErr.getMsgErr("JG997", versionSchemaReference));
            }
        } else if (registration.getIdentifierType().value().equals(TYPE_BNSIMOC)) {
            // Compared with equals, so surrounding spaces or a different case fail.
            if (!registration.getIdentifier().equals("031BDN")) {
                erreurs.add(MsgErr.getMsgErr("JG998", versionSchemaReference));
            }
        } else {  
            erreurs.add(MsgErr.getMsgErr("JG993", versionSchemaReference));
        }
    }

    /**
     * Builds or extends each record's Validation with the checks shared by collectes and
     * circulations: identifier prefix and letter, code action, vehicle, creator and recipient,
     * transport organisation, dates, and loading or unloading content. Each check returns its own
     * list, appended in order, and the qualification is then set from the total. The detailed
     * circulation checks run afterwards and add to the same Validation.
     */
    private static void ControleBalisesGenerales(NotificationMouvementLotOvinCaprin mvtOC,
            String versionSchemaReference) {

        List<Anomalie> anomalies;
        Validation validation;

        List<Collecte> collectes = mvtOC.getCollecte();
        for (Collecte collecte : collectes) {
            // Reuses a Validation already present, such as the J060/J061 one from ControlerEntete.
            // Earlier anomalies are therefore kept and count toward the qualification.
            validation = collecte.getValidation();
            if (validation == null) {
                validation = new Validation();
            }
            boolean numeroDelegataire = false;
            boolean identifiantOk = false;

            // One pass over the creator's immatriculations answers two questions. Is any of them a
            // delegation-structure number (else J062)? Does the record identifier embed one of
            // them (else J011)?
            List<Immatriculation> immatCreateur = collecte.getCreateur()
                    .getImmatriculation();
            for (Immatriculation immatriculation : immatCreateur) {
                // regarde si il s'agit d'un délégataire
                if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_DELEGATAIRE)) {
                    numeroDelegataire = true;
                }
                // L'identifiant doit etre egal a [lettre][Identifiant].
                if (collecte.getIdentifiant().length() > immatriculation.getIdentifiant().length()) {
                    if (immatriculation.getIdentifiant().equals(
                            collecte.getIdentifiant().substring(1,
                                    immatriculation.getIdentifiant().length() + 1))) {
                        identifiantOk = true;
                    }
                }
            }
            // verifie qu'il y est bien un délégataire
            if (!numeroDelegataire) {
                // J062 applies to collectes only. Circulations are not tested for a delegation
                // number here; instead their detailed checks add J063 or J064 for each one found.
                validation.getAnomalie().add(creerAnomalie("J062", versionSchemaReference));
            }
            // verifie si identifiant valid
            if (!identifiantOk) {
                validation.getAnomalie().add(creerAnomalie("J011", versionSchemaReference));
            }

            // Controle issuer et code action
            anomalies = ControleIssuerCodeAction(mvtOC.getIssuer().getRegistration(), collecte
                    .getCodeAction().value(), versionSchemaReference);
            validation.getAnomalie().addAll(anomalies);

            // Contrôle Collecte J141
            anomalies = ControleCollecte(collecte, versionSchemaReference);
            // J141 for blank text fields of the collecte and of its loadings and unloadings.
            // Circulations get the equivalent tests inside their Controler methods.
            validation.getAnomalie().addAll(anomalies);

            // Controle Vehicule utilisé (Collecte)
            anomalies = ControleVehicule(collecte.getVehicule(), versionSchemaReference);
            validation.getAnomalie().addAll(anomalies);

            // controle des identifiants
            anomalies = isIdentifiantOK(collecte.getIdentifiant(), mvtOC.getIssuer()
                    .getRegistration(), collecte.getCreateur(), versionSchemaReference);
            // The leading letter of the identifier is checked against the issuer type here; J011
            // above checked only what follows that letter.
            validation.getAnomalie().addAll(anomalies);

            // controle destinataire et le créateur
            anomalies = ControleCreateurDestinataire(collecte.getCreateur(),
                    collecte.getDestinataire(), mvtOC.getIssuer().getRegistration(),
                    versionSchemaReference);
            validation.getAnomalie().addAll(anomalies);

            // controle l'organisation de transport
            anomalies = ControleOrganisationTransport(collecte.getOrganisationTransport(),
                    versionSchemaReference);
            validation.getAnomalie().addAll(anomalies);

            // verifie l'orginisation et le vehicule J003
            anomalies = ControleOrganisationTransportVehicule(
                    collecte.getOrganisationTransport(), collecte.getVehicule(),
                    versionSchemaReference);
            // ControleOrganisationTransport checks the organisation's own immatriculations. This
            // call then requires the organisation and the vehicle to be both present or both
            // absent.
            validation.getAnomalie().addAll(anomalies);

            // controle la date du debut
            anomalies = ControleDate(collecte.getDateDebut(), collecte.getHeureDebut(),
                    versionSchemaReference);
            // Start and end go through the same test, so a record whose start and end both come
            // after the file's creation gets two J052.
            validation.getAnomalie().addAll(anomalies);

            // controle la date de la fin J052
            anomalies = ControleDate(collecte.getDateFin(), collecte.getHeureFin(),
                    versionSchemaReference);
            validation.getAnomalie().addAll(anomalies);

            // Every loading and unloading of the collecte is checked. A collecte can hold several
            // of each, whereas a circulation holds a single Chargement or Dechargement.
            if (collecte.getChargement() != null) {
                List<Chargement> chargements = collecte.getChargement();
                for (Chargement chargement : chargements) {
                    anomalies = ControleChargement(chargement, versionSchemaReference);
                    validation.getAnomalie().addAll(anomalies);
                }
            }

            if (collecte.getDechargement() != null) {
                List<Dechargement> dechargements = collecte.getDechargement();
                for (Dechargement dechargement : dechargements) {
                    anomalies = ControleDechargement(dechargement, versionSchemaReference);
                    validation.getAnomalie().addAll(anomalies);
                }
            }
            // mise à jour de la qualification
            validation.setQualification(validation.getAnomalie().size() == 0 ? true : false);
            // Qualification is true only when the list is empty, counting anomalies carried over
            // from the header step. The Validation is set back on the record because it may be a
            // new object.
            collecte.setValidation(validation);
        }

        if (mvtOC.getCirculationOrienteeChargement() != null
                && !mvtOC.getCirculationOrienteeChargement().isEmpty()) {

            List<CirculationOrienteeChargement> lstCirculation = mvtOC
                    .getCirculationOrienteeChargement();
            // Loading circulations follow the collecte steps except the delegation-number test and
            // the start/end date tests. Their single Chargement goes through ControleChargement,
            // which includes the loading's own date check.
            for (CirculationOrienteeChargement circuCharge : lstCirculation) {
                validation = circuCharge.getValidation();
                if (validation == null) {
                    validation = new Validation();
                }
                boolean identifiantOk = false;

                List<Immatriculation> immatCreateur = circuCharge.getCreateur()
                        .getImmatriculation();
                for (Immatriculation immatriculation : immatCreateur) {
                    if (circuCharge.getIdentifiant().length() > immatriculation
                            .getIdentifiant().length()) {
                        if (immatriculation.getIdentifiant().equals(
                                circuCharge.getIdentifiant().substring(1,
                                        immatriculation.getIdentifiant().length() + 1))) {
                            identifiantOk = true;
                        }
                    }
                }

                // verifie si identifiant valid
                if (!identifiantOk) {
                    validation.getAnomalie().add(creerAnomalie("J011", versionSchemaReference));
                }

                // controle des identifiants
                anomalies = isIdentifiantOK(circuCharge.getIdentifiant(), mvtOC.getIssuer()
                        .getRegistration(), circuCharge.getCreateur(), versionSchemaReference);
                validation.getAnomalie().addAll(anomalies);

                // controle destinataire et le créateur
                anomalies = ControleCreateurDestinataire(circuCharge.getCreateur(),
                        circuCharge.getDestinataire(), mvtOC.getIssuer().getRegistration(),
                        versionSchemaReference);
                validation.getAnomalie().addAll(anomalies);

                // Controle issuer et code action
                anomalies = ControleIssuerCodeAction(mvtOC.getIssuer().getRegistration(),
                        circuCharge.getCodeAction().value(), versionSchemaReference);
                validation.getAnomalie().addAll(anomalies);

                // Controle Vehicule utilisé (Circuit orientée charge )
                anomalies = ControleVehicule(circuCharge.getVehiculeUtilise(),
                        versionSchemaReference);
                validation.getAnomalie().addAll(anomalies);

                // controle l'organisation de transport
                anomalies = ControleOrganisationTransport(
                        circuCharge.getOrganisationTransport(), versionSchemaReference);
                validation.getAnomalie().addAll(anomalies);

                // verifie l'orginisation et le vehicule J003
                anomalies = ControleOrganisationTransportVehicule(
                        circuCharge.getOrganisationTransport(),
                        circuCharge.getVehiculeUtilise(), versionSchemaReference);
                validation.getAnomalie().addAll(anomalies);

                // Controle Chargement ( Circuit orientée charge )
                anomalies = ControleChargement(circuCharge.getChargement(),
                        versionSchemaReference);
                validation.getAnomalie().addAll(anomalies);

                // mise à jour de la qualification
                validation.setQualification(validation.getAnomalie().size() == 0 ? true
                        : false);

                // This qualification is provisional. VerifierCoherence next calls
                // ControlerCirculationOrienteeChargement, which adds further anomalies and
                // recomputes it.
                circuCharge.setValidation(validation);
            }

        }

        if (mvtOC.getCirculationOrienteeDechargement() != null
                && !mvtOC.getCirculationOrienteeDechargement().isEmpty()) {

            List<CirculationOrienteeDechargement> lstCirculation = mvtOC
                    .getCirculationOrienteeDechargement();
            // Same sequence for unloading circulations, ending with ControleDechargement on their
            // single Dechargement. ControlerCirculationOrienteeDechargement later extends the
            // result in the same way.
            for (CirculationOrienteeDechargement circuDecharge : lstCirculation) {
                validation = circuDecharge.getValidation();
                if (validation == null) {
                    validation = new Validation();
                }
                boolean identifiantOk = false;

                List<Immatriculation> immatCreateur = circuDecharge.getCreateur()
                        .getImmatriculation();
                for (Immatriculation immatriculation : immatCreateur) {
                    if (circuDecharge.getIdentifiant().length() > immatriculation
                            .getIdentifiant().length()) {
                        if (immatriculation.getIdentifiant().equals(
                                circuDecharge.getIdentifiant().substring(1,
                                        immatriculation.getIdentifiant().length() + 1))) {
                            identifiantOk = true;
                        }
                    }
                }

                // verifie si identifiant valid
                if (!identifiantOk) {
                    validation.getAnomalie().add(creerAnomalie("J011", versionSchemaReference));
                }

                // controle des identifiants
                anomalies = isIdentifiantOK(circuDecharge.getIdentifiant(), mvtOC.getIssuer()
                        .getRegistration(), circuDecharge.getCreateur(), versionSchemaReference);
                validation.getAnomalie().addAll(anomalies);

                // controle destinataire et le créateur
                anomalies = ControleCreateurDestinataire(circuDecharge.getCreateur(),
                        circuDecharge.getDestinataire(), mvtOC.getIssuer().getRegistration(),
                        versionSchemaReference);
                validation.getAnomalie().addAll(anomalies);

                // Controle issuer et code action
                anomalies = ControleIssuerCodeAction(mvtOC.getIssuer().getRegistration(),
                        circuDecharge.getCodeAction().value(), versionSchemaReference);
                validation.getAnomalie().addAll(anomalies);

                // Controle Vehicule utilisé (Circuit orientée déchargée )
                anomalies = ControleVehicule(circuDecharge.getVehiculeUtilise(),
                        versionSchemaReference);
                validation.getAnomalie().addAll(anomalies);

                // controle l'organisation de transport
                anomalies = ControleOrganisationTransport(
                        circuDecharge.getOrganisationTransport(), versionSchemaReference);
                validation.getAnomalie().addAll(anomalies);

                // verifie l'orginisation et le vehicule J003
                anomalies = ControleOrganisationTransportVehicule(
                        circuDecharge.getOrganisationTransport(),
                        circuDecharge.getVehiculeUtilise(), versionSchemaReference);
                validation.getAnomalie().addAll(anomalies);

                // Controle Dechargement ( Circuit orientée décharge )
                anomalies = ControleDechargement(circuDecharge.getDechargement(),
                        versionSchemaReference);
                validation.getAnomalie().addAll(anomalies);

                // mise à jour de la qualification
                validation.setQualification(validation.getAnomalie().size() == 0 ? true
                        : false);

                circuDecharge.setValidation(validation);
            }

        }
    }

    private static List<Anomalie> isIdentifiantOK(String identifiant, Registration issuer,
            Organisation createur, String versionSchemaReference) {
        List<Anomalie> erreurs = new ArrayList<Anomalie>();
        String identifierType = issuer.getIdentifierType().value();
        // Only the first character is examined; an empty identifier gets J010. At most one
        // anomaly is returned, whose code depends on both the prefix and the issuer type.
        char prefix = identifiant.isEmpty() ? ' ' : identifiant.charAt(0);
        Anomalie anomalie = new Anomalie();

        // Letter against issuer type: E is accepted for BELVR or BOPAV (else J006), A only for
        // BOPAV (else J007), D only for BDELG (else J008), B only for BLIPG (else J009). Example:
        // identifier A123 from a BELVR issuer gets J007. A lowercase e falls to the default and
        // gets J010 whatever the issuer.
        switch (prefix) {
        case 'E':
            if (!identifierType.equals(TYPE_BELVR)
                    && !identifierType.equals(TYPE_BOPAV)) {
                anomalie.setCodeAnomalie(OCAnomalyCodeType.fromValue("J006"));
            }
            break;
        case 'A':
            if (!identifierType.equals(TYPE_BOPAV)) {
                anomalie.setCodeAnomalie(OCAnomalyCodeType.fromValue("J007"));
            }
            break;
        case 'D':
            if (!identifierType.equals(TYPE_BDELG)) {
                anomalie.setCodeAnomalie(OCAnomalyCodeType.fromValue("J008"));
            }
            break;
        case 'B':
            if (!identifierType.equals(TYPE_BLIPG)) {
                anomalie.setCodeAnomalie(OCAnomalyCodeType.fromValue("J009"));
            }
            break;
        default:
            // prefix incorrect
            anomalie.setCodeAnomalie(OCAnomalyCodeType.fromValue("J010"));
            break;
        }

        // A code is set only on a mismatch, so a null code means the letter was accepted and the
        // list stays empty. The Anomalie is filled by hand with the same type and message that
        // creerAnomalie would give.
        if (anomalie.getCodeAnomalie() != null) {
            anomalie.setTypeAnomalie("1");
            anomalie.setLibelleAnomalie(MsgErr.getMsgErr(anomalie.getCodeAnomalie().value(),
                    versionSchemaReference));
            erreurs.add(anomalie);
        }
        return erreurs;
    }

    /**
     * J137 - Vérification de la compatibilité des codes du type Emetteur et du
     * codeAction signalé dans le Header (Collecte, Org. détaillée)
     * 
     * @param issuer
     * @param CodeAction
     */
    private static List<Anomalie> ControleIssuerCodeAction(Registration issuer,
            String CodeAction, String versionSchemaReference) {
        List<Anomalie> lstAnomalie = new ArrayList<Anomalie>();
        // Issuers of types BELVR, BOPAV, BDELG, BLIPG and BNOVINFOS may not use the INF code
        // action; for them INF gives J137. Any other issuer type, such as BNSIMOC, is not checked.
        // Example: a BLIPG issuer sending INF gets J137, and the same issuer with any other action
        // gets nothing.
        if (issuer.getIdentifierType().value().equals(TYPE_BELVR)
                || issuer.getIdentifierType().value().equals(TYPE_BOPAV)
                || issuer.getIdentifierType().value().equals(TYPE_BDELG)
                || issuer.getIdentifierType().value().equals(TYPE_BLIPG)
                || issuer.getIdentifierType().value().equals(TYPE_BNOVINFOS)) {
            boolean isOk = false;
            if (!CodeAction.equals("INF")) {
                isOk = true;
            }

            if (!isOk) {
                lstAnomalie.add(creerAnomalie("J137", versionSchemaReference));
            }
        }
        return lstAnomalie;
    }

    /**
     * J141- Rejet en cas de réception d’une balise textuelle vide ou remplie de
     * caractères blanc.
     * 
     * @param collecte
     */
    private static List<Anomalie> ControleCollecte(Collecte collecte,
            String versionSchemaReference) {
        // The pattern ^[ ]*$ matches only the empty string or a run of space characters, so "" and
        // "   " give J141 while a tab or newline does not. Null fields are skipped. Each blank
        // field adds its own J141, so several blank fields give several identical anomalies.
        List<Anomalie> lstAnomalie = new ArrayList<Anomalie>();

        List<Dechargement> lstDechargement = collecte.getDechargement();
        List<Chargement> lstChargement = collecte.getChargement();

        for (Dechargement dechargement : lstDechargement) {

        }
        for (Chargement chargement : lstChargement) {

        }
        // Per loading, only the actor category and the farm name are tested; the unloading side
        // tests the same two fields further down.
        if (collecte.getChargement() != null) {
            for (Chargement chargement : lstChargement) {
                if (chargement.getCategorieActeur() != null) {
                    if (chargement.getCategorieActeur().matches("^[ ]*$")) {
                        lstAnomalie.add(creerAnomalie("J141", versionSchemaReference));
                    }
                }

                if (chargement.getExploitationChargement() != null) {
                    if (chargement.getExploitationChargement().getNomOrganisation() != null) {
                        if (chargement.getExploitationChargement().getNomOrganisation()
                                .matches("^[ ]*$")) {
                            lstAnomalie.add(creerAnomalie("J141", versionSchemaReference));
                        }
                    }
                }
            }
        }

        // The code action is tested through value(), the string form of the enum constant; the
        // transport type further down is tested the same way.
        if (collecte.getCodeAction() != null) {
            if (collecte.getCodeAction().value() != null) {
                if (collecte.getCodeAction().value().matches("^[ ]*$")) {
                    lstAnomalie.add(creerAnomalie("J141", versionSchemaReference));
                }
            }
        }
        if (collecte.getCommentaire() != null) {
            if (collecte.getCommentaire().matches("^[ ]*$")) {
                lstAnomalie.add(creerAnomalie("J141", versionSchemaReference));
            }
        }
        if (collecte.getCreateur() != null) {
            if (collecte.getCreateur().getNomOrganisation() != null) {
                if (collecte.getCreateur().getNomOrganisation().matches("^[ ]*$")) {
                    lstAnomalie.add(creerAnomalie("J141", versionSchemaReference));
                }
            }
        }
        if (collecte.getDechargement() != null) {
            for (Dechargement dechargement : lstDechargement) {
                if (dechargement.getCategorieActeur() != null) {
                    if (dechargement.getCategorieActeur().matches("^[ ]*$")) {
                        lstAnomalie.add(creerAnomalie("J141", versionSchemaReference));
                    }
                }
                if (dechargement.getExploitationDeDechargement() != null) {
                    if (dechargement.getExploitationDeDechargement()
                            .getNomOrganisation() != null) {
                        if (dechargement.getExploitationDeDechargement()
                                .getNomOrganisation().matches("^[ ]*$")) {
                            lstAnomalie.add(creerAnomalie("J141", versionSchemaReference));
                        }
                    }
                }
            }
        }
        if (collecte.getDestinataire() != null) {
            if (collecte.getDestinataire().getNomOrganisation() != null) {
                if (collecte.getDestinataire().getNomOrganisation().matches("^[ ]*$")) {
                    lstAnomalie.add(creerAnomalie("J141", versionSchemaReference));
                }
            }
        }
        if (collecte.getIdentifiant() != null) {
            if (collecte.getIdentifiant().matches("^[ ]*$")) {
                lstAnomalie.add(creerAnomalie("J141", versionSchemaReference));
            }
        }

        if (collecte.getOrganisationTransport() != null) {
            if (collecte.getOrganisationTransport().getNomOrganisation() != null) {
                if (collecte.getOrganisationTransport().getNomOrganisation()
                        .matches("^[ ]*$")) {
                    lstAnomalie.add(creerAnomalie("J141", versionSchemaReference));
                }
            }
            if (collecte.getOrganisationTransport().getTypeTransporteur() != null) {
                if (collecte.getOrganisationTransport().getTypeTransporteur().value() != null) {
                    if (collecte.getOrganisationTransport().getTypeTransporteur()
                            .value().matches("^[ ]*$")) {
                        lstAnomalie.add(creerAnomalie("J141", versionSchemaReference));
                    }
                }
            }
        }

        // An empty plate gets J141 here but no J140 in ControleVehicule, whose pattern also
        // accepts the empty string. A plate made of spaces gets J141 here and two J140 there.
        if (collecte.getVehicule() != null) {
            if (collecte.getVehicule().getNumeroMineralogique() != null) {
                if (collecte.getVehicule().getNumeroMineralogique().matches("^[ ]*$")) {
                    lstAnomalie.add(creerAnomalie("J141", versionSchemaReference));
                }
            }
            if (collecte.getVehicule().getTypeVehicule() != null) {
                if (collecte.getVehicule().getTypeVehicule().matches("^[ ]*$")) {
                    lstAnomalie.add(creerAnomalie("J141", versionSchemaReference));
                }
            }
        }
        return lstAnomalie;
    }

    /**
     * J140 - Numéro de plaque d’immatriculation du véhicule utilisé : patron non
     * respecté
     * 
     * @param vehicule
     */
    private static List<Anomalie> ControleVehicule(Vehicule vehicule,
            String versionSchemaReference) {
        // The plate must consist only of uppercase ASCII letters and digits. A plate containing a
        // space fails both tests and gets J140 twice. AB 123 gives two anomalies, ab123 one, AB123
        // none. A null vehicle is not checked here; ControleOrganisationTransportVehicule handles
        // its absence.
        List<Anomalie> lstAnomalie = new ArrayList<Anomalie>();
        if (vehicule != null) {

            if (vehicule.getNumeroMineralogique().indexOf(" ") > -1) {
                lstAnomalie.add(creerAnomalie("J140", versionSchemaReference));
            }

            if (!vehicule.getNumeroMineralogique().matches("^[0-9A-Z]*$")) {
                lstAnomalie.add(creerAnomalie("J140", versionSchemaReference));
            }

        }

        return lstAnomalie;
    }

    /**
     * Contrôle du destinataire et du créateur. J082 - Nombre d'occurrence de la
     * section immatriculation supérieure à 1. J083 - Type irrécévable
     * d'identifiant du détenteur. J084 - Type irrécévable d'identifiant du
     * détenteur. J085 - Type irrécévable d'identifiant du détenteur. J086 -
     * identifiant du détenteur est absent du dictionnaire. J087 - Type irrécévable
     * d'identifiant du détenteur. J088 - Type irrécévable d'identifiant du
     * détenteur. J135 - Créateur incohérent avec l'émetteur. J136 - Types
     * d'immatriculation du créateur et du destinataire incohérents.
     * 
     * @param createur
     * @param destinataire
     */
    private static List<Anomalie> ControleCreateurDestinataire(Organisation createur,
            Organisation destinataire, Registration issuer, String versionSchemaReference) {
        // Runs four groups of checks and keeps every anomaly: immatriculation count and format on
        // both sides, the creator against the issuer, and the pairing of creator and recipient
        // types. A single faulty party can therefore raise several codes at once.
        String erreur;
        List<Anomalie> lstAnomalie = new ArrayList<Anomalie>();
        // Vérifie la taille de liste des immatriculations
        List<Immatriculation> immatCreateur = createur.getImmatriculation();

        // J082 is raised once per side. A creator and a recipient with two immatriculations each
        // give two J082, and each immatriculation is still validated individually.
        if (immatCreateur.size() > 1) {
            lstAnomalie.add(creerAnomalie("J082", versionSchemaReference));
        }
        for (Immatriculation immatriculation : immatCreateur) {
            erreur = isImmatriculationOk(immatriculation);
            if (erreur != null) {
                lstAnomalie.add(creerAnomalie(erreur, versionSchemaReference));
            }
        }
        List<Immatriculation> immatDestinataire = destinataire.getImmatriculation();
        if (immatDestinataire.size() > 1) {
            lstAnomalie.add(creerAnomalie("J082", versionSchemaReference));
        }
        for (Immatriculation immatriculation : immatDestinataire) {
            erreur = isImmatriculationOk(immatriculation);
            if (erreur != null) {
                lstAnomalie.add(creerAnomalie(erreur, versionSchemaReference));
            }
        }

        // Contrôle créateur - Cas des fichiers émis par un abattoir,
        // un OP de commerce ou une structure délégataire
        if (issuer.getIdentifierType().value().equals(TYPE_BELVR)
                || issuer.getIdentifierType().value().equals(TYPE_BOPAV)
                || issuer.getIdentifierType().value().equals(TYPE_BDELG)) {
            // For BELVR, BOPAV and BDELG issuers, the creator must hold the issuer's own
            // identifier among its immatriculations, compared exactly and whatever its type, else
            // J135.
            boolean IdentifiantOk = false;
            List<Immatriculation> lstImmat = createur.getImmatriculation();
            for (Immatriculation immatCandidate : lstImmat) {
                if (issuer.getIdentifier().equals(immatCandidate.getIdentifiant())) {
                    IdentifiantOk = true;
                }
            }
            if (!IdentifiantOk) {
                lstAnomalie.add(creerAnomalie("J135", versionSchemaReference));
            }
        }

        // Contrôle créateur - Cas des fichiers émis par un OP de collecte
        if (issuer.getIdentifierType().value().equals(TYPE_BLIPG)) {

            String identifiantIssuer = issuer.getIdentifier();
            // For a BLIPG issuer, the allowed creator codes are the issuer's entry in the bundle
            // map. An identifier missing from the map skips J135 here, having already been
            // reported as JG996 by ControleRegistration. Example: issuer E1 mapped to [C1, C2]
            // accepts a creator holding C2.
            List<String> lstCreateur = emmetteursCreateurs.get(identifiantIssuer);
            if (lstCreateur != null) {
                boolean IdentifiantOk = false;
                List<Immatriculation> lstImmat = createur.getImmatriculation();
                for (Immatriculation immatCandidate : lstImmat) {
                    if (lstCreateur.contains(immatCandidate.getIdentifiant())) {
                        IdentifiantOk = true;
                    }
                }
                if (!IdentifiantOk) {
                    lstAnomalie.add(creerAnomalie("J135", versionSchemaReference));
                }
            }
        }

        // Cohérence entre le type d’immatriculation du créateur et le type
        // d’immatriculaficaon du destinataire
        boolean controleOk = false;
        // Allowed pairings by creator type. NumeroExploitation accepts a CodeMOIPG or BDNI
        // recipient. NumeroAgrementSanitaire, NumeroStructureDelegataire and CodeMOIPG accept only
        // a BDNI recipient. A creator with no immatriculations raises no J136.
        List<Immatriculation> lstImmatCrea = createur.getImmatriculation();
        for (Immatriculation immatCrea : lstImmatCrea) {
            if (immatCrea.getTypeIdentifiant().value().equals(IMMA_NUM_EXPLOIT)) {
                List<Immatriculation> lstImmatDest = destinataire.getImmatriculation();
                for (Immatriculation immatDest : lstImmatDest) {
                    if (immatDest.getTypeIdentifiant().value().equals(IMMA_CODE_MOIPG)
                            || immatDest.getTypeIdentifiant().value().equals(TYPE_BDNI)) {
                        controleOk = true;
                    }
                }
            } else if (immatCrea.getTypeIdentifiant().value().equals(IMMA_NUM_AGREMENT)) {
                List<Immatriculation> lstImmatDest = destinataire.getImmatriculation();
                for (Immatriculation immatDest : lstImmatDest) {
                    if (immatDest.getTypeIdentifiant().value().equals(TYPE_BDNI)) {
                        controleOk = true;
                    }
                }
            } else if (immatCrea.getTypeIdentifiant().value().equals(IMMA_NUM_DELEGATAIRE)) {
                List<Immatriculation> lstImmatDest = destinataire.getImmatriculation();
                for (Immatriculation immatDest : lstImmatDest) {
                    if (immatDest.getTypeIdentifiant().value().equals(TYPE_BDNI)) {
                        controleOk = true;
                    }
                }
            } else if (immatCrea.getTypeIdentifiant().value().equals(IMMA_CODE_MOIPG)) {
                List<Immatriculation> lstImmatDest = destinataire.getImmatriculation();
                for (Immatriculation immatDest : lstImmatDest) {
                    if (immatDest.getTypeIdentifiant().value().equals(TYPE_BDNI)) {
                        controleOk = true;
                    }
                }
            }
            // controleOk is declared outside the loop and only ever set to true. Once one creator
            // immatriculation matches, later ones cannot raise J136. Before that, each unmatched
            // one, including one of a type outside the four above, adds its own J136.
            if (!controleOk) {
                lstAnomalie.add(creerAnomalie("J136", versionSchemaReference));
            }
        }

        return lstAnomalie;
    }

    /**
     * J083 - Type irrécévable d'identifiant du détenteur. J084 - Type irrécévable
     * d'identifiant du détenteur. J085 - Type irrécévable d'identifiant du
     * détenteur. J086 - identifiant du détenteur est absent du dictionnaire. J087 -
     * Type irrécévable d'identifiant du détenteur. J088 - Type irrécévable
     * d'identifiant du détenteur.
     * 
     * @param immatriculation
     */

    private static String isImmatriculationOk(Immatriculation immatriculation) {
        // Returns the anomaly code for the immatriculation's type when its value fails, or null
        // when it passes. Example: a CodeMOIPG value absent from the bundle's creator codes
        // returns J086. A CertificatUE immatriculation returns J083, because certificate types are
        // not among the accepted ones.
        String erreur = null;

        if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_EXPLOIT)) {
            if (!Utils.isIdentifiantNational(immatriculation.getIdentifiant())) {
                erreur = "J085";
            }
        } else if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_AGREMENT)) {
            if (!Utils.isAgrementSanitaire(immatriculation.getIdentifiant())) {
                erreur = "J084";
            }
        } else if (immatriculation.getTypeIdentifiant().value().equals(IMMA_CODE_MOIPG)) {
            if (!codesCreateur.contains(immatriculation.getIdentifiant())) {
                erreur = "J086";
            }
        } else if (immatriculation.getTypeIdentifiant().value()
                .equals(IMMA_NUM_DELEGATAIRE)) {
            // Same FR-plus-nine-alphanumerics pattern as the BDELG header registration, reported
            // here as J087.
            if (!immatriculation.getIdentifiant().matches("^FR[0-9a-zA-Z]{9}$")) {
                erreur = "J087";
            }
        } else if (immatriculation.getTypeIdentifiant().value().equals(TYPE_BDNI)) {
            // Same fixed literal as the BNSIMOC header registration, reported here as J088.
            if (!immatriculation.getIdentifiant().equals("031BDN")) {
                erreur = "J088";
            }
        } else {
            erreur = "J083";
        }
        return erreur;
    }

    /**
     * J004 - Type d'identifiant obligatoire manquant. J012 - Patron non respecté :
     * alphanumérique
     * 
     * @param organisation
     */
    private static List<Anomalie> ControleOrganisationTransport(
            OrganisationTransport organisation, String versionSchemaReference) {
        // Nothing is checked when no transport organisation is given. Otherwise at least one
        // NumeroDDSV immatriculation must exist (else J004), and each one must be INCONNU or
        // uppercase letters and digits (else J012). Other immatriculation types are ignored.
        // Example: 12ab gives J012; an empty string passes the pattern.
        List<Anomalie> anomalies = new ArrayList<Anomalie>();

        // verifie si l'organisation de transport est renseignée
        if (organisation != null) {
            boolean typeOk = false;

            // verifie que l'immatriculation est du bon type
            List<Immatriculation> lstImmat = organisation.getImmatriculation();
            for (Immatriculation immatriculation : lstImmat) {
                // si il s'agit d'un numero de DDSV
                if (immatriculation.getTypeIdentifiant().value().equals(TYPE_NUM_DDSV)) {
                    typeOk = true;
                    if (!(immatriculation.getIdentifiant().equals(INCONNU) || immatriculation
                            .getIdentifiant().matches("^[0-9A-Z]*$"))) {
                        anomalies.add(creerAnomalie("J012", versionSchemaReference));
                    }
                }
            }
            if (!typeOk) {
                anomalies.add(creerAnomalie("J004", versionSchemaReference));
            }
        }

        return anomalies;
    }

    /**
     * J003 - Présence obligatoire de l’immatriculation de l’entreprise utilisée pour
     * le transport, en présence du véhicule utilisé.
     * 
     * @param organisation
     * @param vehicule
     */
    private static List<Anomalie> ControleOrganisationTransportVehicule(
            OrganisationTransport organisation, Vehicule vehicule,
            String versionSchemaReference) {
        List<Anomalie> anomalies = new ArrayList<Anomalie>();
        // J003 when exactly one of the two is present: an organisation without a vehicle, or a
        // vehicle without an organisation. The two conditions exclude each other, so at most one
        // J003 results.
        if (organisation != null && vehicule == null) {
            anomalies.add(creerAnomalie("J003", versionSchemaReference));
        }
        if (organisation == null && vehicule != null) {
            anomalies.add(creerAnomalie("J003", versionSchemaReference));
        }

        return anomalies;
    }

    /**
     * J020 - Catégorie d'acteur invalide en chargement.
     * 
     * J021 - Nombres de caprins et d'ovins nuls.
     * 
     * J022 - Numéro d'exploitation absent.
     * 
     * J023 - Numéro d'exploitation invalide.
     * 
     * J029 - Présence obligatoire d'un numéro SIREN et d'un numéro d'exploitation.
     * 
     * J030 - Numéro SIREN invalide.
     * 
     * @param chargement
     */
    private static List<Anomalie> ControleChargement(Chargement chargement,
            String versionSchemaReference) {
        // A null Chargement yields an empty list. Otherwise the actor category and the farm
        // organisation are read directly, so both are required inputs.
        List<Anomalie> anomalies = new ArrayList<Anomalie>();

        if (chargement != null) {
            // verifie le categorie d'acteur
            if (!(chargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_10)
                    || chargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_31) || chargement
                    .getCategorieActeur().equals(CATEGORIE_ACTEUR_32))) {
                // Loadings accept only categories 10, 31 and 32; unloadings also accept 40.
                anomalies.add(creerAnomalie("J020", versionSchemaReference));
            }

            // verifie le nombre de bete
            if (BigInteger.ZERO.equals(chargement.getNombreCaprins())
                    && BigInteger.ZERO.equals(chargement.getNombreOvins())) {
                // BigInteger.ZERO.equals is false for null, so a missing count is not treated as
                // zero. J021 needs both counts present and equal to zero.
                anomalies.add(creerAnomalie("J021", versionSchemaReference));
            }

            // verifie l'immatriculation de l'exploitation
            List<Immatriculation> lstImma = chargement.getExploitationChargement()
                    .getImmatriculation();
            // Every NumeroExploitation is format-checked (J023 for each bad one) and every
            // NumeroSIREN too (J030). J022 is raised only when no NumeroExploitation exists at
            // all.
            boolean numExploitation = false;
            for (Immatriculation immatriculation : lstImma) {
                if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_EXPLOIT)) {
                    numExploitation = true;
                    if (!Utils.isIdentifiantNational(immatriculation.getIdentifiant())) {
                        anomalies.add(creerAnomalie("J023", versionSchemaReference));
                    }
                }
                if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_SIREN)) {
                    if (!Utils.isNumeroSiren(immatriculation.getIdentifiant())) {
                        anomalies.add(creerAnomalie("J030", versionSchemaReference));
                    }
                }
            }
            if (!numExploitation) {
                anomalies.add(creerAnomalie("J022", versionSchemaReference));
            }

            // verifie si il existe deux immatriculations de type J029
            if (chargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_31)) {
                // Category 31 needs both a NumeroExploitation and a NumeroSIREN. A category 31
                // loading with only a SIREN therefore gets J022 and J029 together.
                boolean typeExploit = false;
                boolean typeSiren = false;
                for (Immatriculation immatriculation : lstImma) {
                    if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_SIREN)) {
                        typeSiren = true;
                    }
                    if (immatriculation.getTypeIdentifiant().value()
                            .equals(IMMA_NUM_EXPLOIT)) {
                        typeExploit = true;
                    }
                }
                if (!(typeExploit && typeSiren)) {
                    anomalies.add(creerAnomalie("J029", versionSchemaReference));
                }
            }

            // controle date du chargement
            anomalies.addAll(ControleDate(chargement.getDate(), chargement.getHeure(),
                    versionSchemaReference));
        }

        return anomalies;
    }

    /**
     * J024 - Catégorie d'acteur invalide en déchargement.
     * 
     * J025 - Tous les nombres saisis en chargement et en déchargement sont nuls.
     * 
     * J026 - Numéro d'exploitation invalide.
     * 
     * J027 - Présence obligatoire d'un numéro SIREN et d'un numéro d'exploitation.
     * 
     * J028 - Numéro d'agrément d'industrie non présent.
     * 
     * J031 - Numéro d'agrément sanitaire invalide.
     * 
     * J036 - Numéro d'exploitation de l’établissement absent.
     * 
     * Validation de la date de l’évènement
     * 
     * @param dechargement
     */
    private static List<Anomalie> ControleDechargement(Dechargement dechargement,
            String versionSchemaReference) {
        // Same shape as ControleChargement, with unloading codes. A null Dechargement yields an
        // empty list; otherwise the actor category and the farm organisation are required inputs.
        List<Anomalie> anomalies = new ArrayList<Anomalie>();
        if (dechargement != null) {

            if (!(dechargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_10)
                    || dechargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_31)
                    || dechargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_32) || dechargement
                    .getCategorieActeur().equals(CATEGORIE_ACTEUR_40))) {
                anomalies.add(creerAnomalie("J024", versionSchemaReference));
            }

            // J025 needs NombreCaprins, NombreOvins and NombreMorts all present and zero; a null
            // count prevents it.
            if (BigInteger.ZERO.equals(dechargement.getNombreCaprins())
                    && BigInteger.ZERO.equals(dechargement.getNombreOvins())
                    && BigInteger.ZERO.equals(dechargement.getNombreMorts())) {
                anomalies.add(creerAnomalie("J025", versionSchemaReference));
            }

            // Contrôle des numéros d'immatriculation de l'exploitation
            List<Immatriculation> lstImma = dechargement
                    .getExploitationDeDechargement().getImmatriculation();
            // These format checks apply whatever the category: NumeroSIREN gives J030,
            // NumeroExploitation J026, NumeroAgrementSanitaire J031.
            for (Immatriculation immatriculation : lstImma) {
                if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_SIREN)) {
                    if (!Utils.isNumeroSiren(immatriculation.getIdentifiant())) {
                        anomalies.add(creerAnomalie("J030", versionSchemaReference));
                    }
                }
                if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_EXPLOIT)) {
                    if (!Utils.isIdentifiantNational(immatriculation.getIdentifiant())) {
                        anomalies.add(creerAnomalie("J026", versionSchemaReference));
                    }
                }
                if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_AGREMENT)) {
                    if (!Utils.isAgrementSanitaire(immatriculation.getIdentifiant())) {
                        anomalies.add(creerAnomalie("J031", versionSchemaReference));
                    }
                }
            }

            // verifie si il existe deux immatriculations de type J027
            if (dechargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_31)) {
                // Category 31 needs both a NumeroExploitation and a NumeroSIREN, else J027.
                boolean typeExploit = false;
                boolean typeSiren = false;
                for (Immatriculation immatriculation : lstImma) {
                    if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_SIREN)) {
                        typeSiren = true;
                    }
                    if (immatriculation.getTypeIdentifiant().value()
                            .equals(IMMA_NUM_EXPLOIT)) {
                        typeExploit = true;
                    }
                }
                if (!(typeExploit && typeSiren)) {
                    anomalies.add(creerAnomalie("J027", versionSchemaReference));
                }
            }

            // Numéro d'agrément d'industrie non présent J028
            if (dechargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_40)) {
                // Category 40 needs a NumeroAgrementSanitaire, else J028.
                boolean numAgrement = false;
                for (Immatriculation immatriculation : lstImma) {
                    if (immatriculation.getTypeIdentifiant().value()
                            .equals(IMMA_NUM_AGREMENT)) {
                        numAgrement = true;
                    }
                }
                if (!numAgrement) {
                    anomalies.add(creerAnomalie("J028", versionSchemaReference));
                }
            }

            // Contrôle de la validité du numéro d'exploitation du vendeur ou de
            // l'établissement J036
            if (dechargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_10)
                    || dechargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_32)) {
                // Categories 10 and 32 need a NumeroExploitation, else J036.
                boolean numExploit = false;
                for (Immatriculation immatriculation : lstImma) {
                    if (immatriculation.getTypeIdentifiant().value()
                            .equals(IMMA_NUM_EXPLOIT)) {
                        if (!Utils.isIdentifiantNational(immatriculation.getIdentifiant())) {
                            anomalies.add(creerAnomalie("J026", versionSchemaReference));
                        }
                        numExploit = true;
                    }
                }
                if (!numExploit) {
                    anomalies.add(creerAnomalie("J036", versionSchemaReference));
                }

            }

            // date du déchargement
            anomalies.addAll(ControleDate(dechargement.getDate(), dechargement.getHeure(),
                    versionSchemaReference));

        }
        return anomalies;

    }

    /**
     * Detailed checks for one loading circulation, run after ControleBalisesGenerales and added to
     * the same Validation. They cover delegation numbers on the creator, the delegation flag,
     * transport rules by category, and farm-number consistency with the creator (J015). They also
     * cover the destination's immatriculations and category, and blank text fields (J141). The
     * qualification is recomputed at the end over all anomalies, earlier ones included.
     */
    private static void ControlerCirculationOrienteeChargement(
            CirculationOrienteeChargement circulation, String versionSchemaReference) {
        Validation validation = circulation.getValidation();
        if (validation == null) {
            validation = new Validation();
        }

        // Saisie de plusieurs immatriculations de type “NumeroStructureDelegataire” J063
        List<Immatriculation> lstImmaCreateur = circulation.getCreateur()
                .getImmatriculation();
        // Each NumeroStructureDelegataire immatriculation adds one J063, so two of them give two.
        for (Immatriculation immatCrea : lstImmaCreateur) {
            if (immatCrea.getTypeIdentifiant().value().equals(IMMA_NUM_DELEGATAIRE)) {
                validation.getAnomalie().add(creerAnomalie("J063", versionSchemaReference));
            }
        }

        // The Chargement, its farm organisation and the destination are read directly, so they are
        // required inputs for this method.
        Chargement chargement = circulation.getChargement();
        // J040 - Désignation - Délégataire / Exportation
        if (chargement.isTemoinDelegation()) {
            validation.getAnomalie().add(creerAnomalie("J040", versionSchemaReference));
        }

        // Contrôle Chargement
        if (chargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_10)) {
            // Category 10 loadings need both a vehicle and a transport organisation, else J044.
            if (circulation.getVehiculeUtilise() == null
                    || circulation.getOrganisationTransport() == null) {
                validation.getAnomalie().add(creerAnomalie("J044", versionSchemaReference));
            }
        }

        // Cohérence entre le numéro d’exploitation du chargement et le créateur
        List<Immatriculation> lstImma = chargement.getExploitationChargement()
                .getImmatriculation();
        // Every NumeroExploitation of the farm is compared with every creator immatriculation, and
        // each failing pair adds a J015. A creator with a CodeMOIPG and one other immatriculation
        // passes only if the MOIPG code matches as below and the other value equals the farm
        // number.
        for (Immatriculation immatriculation : lstImma) {
            if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_EXPLOIT)) {
                Organisation createur = circulation.getCreateur();
                List<Immatriculation> lstImmaCrea = createur.getImmatriculation();
                for (Immatriculation immatCrea : lstImmaCrea) {
                    if (immatCrea.getTypeIdentifiant().value().equals(IMMA_CODE_MOIPG)) {
                        // Pour les codes Emetteur correspondant à la description métier "MOIPG"
                        // On regarde si il s'agit d'un corse et ont traite le code de la corse
                        // différement
                        String identifiant = immatCrea.getIdentifiant();
                        // A CodeMOIPG must be six characters ending in IPG, else J015. Its leading
                        // digits are then matched from offset 2 of the farm number. With a leading
                        // 0, characters 1 and 2 must appear there, so 045IPG requires a farm
                        // number like XX45; 2A and 2B require 20 there instead. A leading 974
                        // requires 98 there.
                        if (identifiant.length() == 6 && identifiant.endsWith("IPG")) {
                            if (identifiant.charAt(0) == '0') {
                                if (!(identifiant.subSequence(1, 3).equals("2A")
                                        || identifiant.subSequence(1, 3).equals("2B") || immatriculation
                                            .getIdentifiant().startsWith(identifiant.substring(1, 3), 2))) {
                                    validation.getAnomalie().add(
                                            creerAnomalie("J015", versionSchemaReference));
                                }
                                // With 2A or 2B the first test above passes unconditionally, and
                                // only this one can fail. For any other leading-0 code, only the
                                // first test can fail.
                                if ((identifiant.subSequence(1, 3).equals("2A") || identifiant
                                        .subSequence(1, 3).equals("2B"))
                                        && !(immatriculation.getIdentifiant().startsWith("20", 2))) {
                                    validation.getAnomalie().add(
                                            creerAnomalie("J015", versionSchemaReference));
                                }
                            } else if (identifiant.charAt(0) != '0'
                                    && !identifiant.subSequence(0, 3).equals("974")) {
                                // Three-digit prefixes other than "974" are compared with
                                // characters 2..4 of the farm number. A farm identifier shorter
                                // than five characters fails.
                                if (!(immatriculation.getIdentifiant().startsWith(identifiant
                                        .substring(0, 3), 2))) {
                                    validation.getAnomalie().add(
                                            creerAnomalie("J015", versionSchemaReference));
                                }
                            } else {
                                if (identifiant.charAt(0) != '0'
                                        && identifiant.subSequence(0, 3).equals("974")) {
                                    if (!(immatriculation.getIdentifiant().startsWith("98", 2))) {
                                        validation.getAnomalie().add(
                                                creerAnomalie("J015", versionSchemaReference));
                                    }
                                }
                            }
                        } else {
                            validation.getAnomalie().add(creerAnomalie("J015", versionSchemaReference));
                        }
                    } else {
                        // Pour tous les autres codes Emetteur
                        if (!immatCrea.getIdentifiant()
                                .equals(immatriculation.getIdentifiant())) {
                            // Creator immatriculations of any other type must equal the farm
                            // number exactly. A creator's NumeroStructureDelegataire, already
                            // reported as J063, therefore also gets J015 unless its value equals
                            // the farm number.
                            validation.getAnomalie()
                                    .add(creerAnomalie("J015", versionSchemaReference));
                        }
                    }
                }
            }
        }

        // Contrôle Destination
        Destination destination = circulation.getDestination();
        // The destination's immatriculations drive most of the remaining codes. More than two of
        // them gives J058 and skips all of those checks.
        List<Immatriculation> lstImmaDest = destination.getOrganisationDetaillee()
                .getImmatriculation();
        // J058 - au plus deux immatriculations
        if (lstImmaDest.size() <= 2) {

            boolean testNumeroSiren = false;
            boolean numeroSirenOk = false;
            boolean numeroExploitationOk = false;
            boolean numeroAgrementOk = false;

            // Exactly two immatriculations require one of them to be a NumeroSIREN, else J059
            // after the loop.
            if (lstImmaDest.size() == 2) {
                testNumeroSiren = true;
            }

            for (Immatriculation immatDest : lstImmaDest) {
                if (immatDest.getTypeIdentifiant().value().equals(IMMA_NUM_EXPLOIT)) {
                    numeroExploitationOk = true;
                    // The placeholder value skips the national-number test but requires the
                    // destination's address and person. J035 comes from either the missing-object
                    // test or the field test, never both, so at most one J035 per immatriculation.
                    if (!immatDest.getIdentifiant().equals(NUM_INEXISTANT)) {
                        if (!Utils.isIdentifiantNational(immatDest.getIdentifiant())) {
                            validation.getAnomalie().add(
                                    creerAnomalie("J032", versionSchemaReference));
                        }
                    } else {
                        if (!(destination.getOrganisationDetaillee().getAdresse() != null && destination
                                .getOrganisationDetaillee().getPersonne() != null)) {
                            validation.getAnomalie().add(
                                    creerAnomalie("J035", versionSchemaReference));
                        } else {
                            Adresse adresse = destination.getOrganisationDetaillee().getAdresse();
                            Personne personne = destination.getOrganisationDetaillee()
                                    .getPersonne();
                            // A missing or empty postcode, a null locality or null names raise
                            // J035.
                            if (adresse.getCodePostal() == null || adresse.getCodePostal().equals("")
                                    || adresse.getLocalite() == null
                                    || personne.getNomDeFamille() == null
                                    || personne.getPrenom() == null) {
                                validation.getAnomalie().add(
                                        creerAnomalie("J035", versionSchemaReference));
                            }
                        }
                    }
                } else if (immatDest.getTypeIdentifiant().value().equals(IMMA_NUM_SIREN)) {
                    numeroSirenOk = true;
                    if (!Utils.isNumeroSiren(immatDest.getIdentifiant())) {
                        validation.getAnomalie().add(creerAnomalie("J030", versionSchemaReference));
                    }
                } else if (immatDest.getTypeIdentifiant().value().equals(IMMA_NUM_AGREMENT)) {
                    numeroAgrementOk = true;
                    if (!Utils.isAgrementSanitaire(immatDest.getIdentifiant())) {
                        validation.getAnomalie().add(creerAnomalie("J031", versionSchemaReference));
                    }
                }
                // J037 - Désignation d'un acteur étranger comme destinataire incorrecte
                else if (!(immatDest.getTypeIdentifiant().value().equals(IMMA_CERTIF_UE) || immatDest
                        .getTypeIdentifiant().value().equals(IMMA_CERTIF_PAYS_TIERS))) {
                    // Any type other than exploitation, SIREN, NumeroAgrementSanitaire or the two
                    // certificate types gives J039. A certificate type must carry the identifier
                    // ETRANGER (else J037). The destination then needs a non-empty certificate
                    // number (else J038), and the circulation needs a vehicle and a transport
                    // organisation (else J043).
                    validation.getAnomalie().add(creerAnomalie("J039", versionSchemaReference));
                } else {
                    if (!immatDest.getIdentifiant().equals(ETRANGER)) {
                        validation.getAnomalie().add(creerAnomalie("J037", versionSchemaReference));
                    }
                    if (circulation.getDestination().getOrganisationDetaillee()
                            .getNumeroCertificat() == null
                            || circulation.getDestination().getOrganisationDetaillee()
                                    .getNumeroCertificat().equals("")) {
                        validation.getAnomalie().add(creerAnomalie("J038", versionSchemaReference));
                    }
                    // Contrôle cohérence.
                    if (circulation.getVehiculeUtilise() == null
                            || circulation.getOrganisationTransport() == null) {
                        validation.getAnomalie().add(creerAnomalie("J043", versionSchemaReference));
                    }
                }
                // J037 - Désignation d'un acteur étranger comme destinataire incorrecte
                // Vérification cohérence destinataire étranger et certificat J037
                if (immatDest.getIdentifiant().equals(ETRANGER)
                        && !(immatDest.getTypeIdentifiant().value().equals(IMMA_CERTIF_UE) || immatDest
                                .getTypeIdentifiant().value().equals(IMMA_CERTIF_PAYS_TIERS))) {
                    // An independent second test. ETRANGER used under a non-certificate type adds
                    // J037 on top of whatever its own branch raised, for example J039 for an
                    // unlisted type, or J032 if the national-number test rejects it.
                    validation.getAnomalie().add(creerAnomalie("J037", versionSchemaReference));
                }
            }

            // Contrôle à faire si le numéro SIREN est inscrit comme numéro supplémentaire au
            // numéro d’exploitation (10 caractères) J059
            if (testNumeroSiren && !numeroSirenOk) {
                // Example: a NumeroExploitation plus a NumeroAgrementSanitaire gives J059, while a
                // NumeroExploitation plus a NumeroSIREN does not. A single immatriculation can
                // never trigger it.
                validation.getAnomalie().add(creerAnomalie("J059", versionSchemaReference));
            }

            // Contrôle de la cohérence des informations en fonction de la saisie de la
            // catégorie d’acteur J042
            if (numeroSirenOk && !numeroExploitationOk && !numeroAgrementOk) {
                // A destination identified by SIREN alone, with no exploitation or
                // NumeroAgrementSanitaire, needs a vehicle and a transport organisation, else
                // J042.
                if (circulation.getVehiculeUtilise() == null
                        || circulation.getOrganisationTransport() == null) {
                    validation.getAnomalie().add(creerAnomalie("J042", versionSchemaReference));
                }
            }

            // Inclusion d’un contrôle du type d’établissement J050
            if (destination.getCategorieActeur() != null && (destination
                    .getCategorieActeur().equals(CATEGORIE_ACTEUR_10) || destination
                    .getCategorieActeur().equals(CATEGORIE_ACTEUR_31) || destination
                    .getCategorieActeur().equals(CATEGORIE_ACTEUR_32))) {
                // Destinations of category 10, 31 or 32 need a NumeroExploitation (J050), category
                // 40 needs a NumeroAgrementSanitaire (J051), and category 34 needs a NumeroSIREN
                // (J049). A null category skips all three.
                if (!numeroExploitationOk) {
                    validation.getAnomalie().add(creerAnomalie("J050", versionSchemaReference));
                }
            }

            // Inclusion d’un contrôle du type d’acteur J051
            if (destination.getCategorieActeur() != null
                    && destination.getCategorieActeur().equals(CATEGORIE_ACTEUR_40)) {
                if (!numeroAgrementOk) {
                    validation.getAnomalie().add(creerAnomalie("J051", versionSchemaReference));
                }
            }

            // J049 - Type de destinataire du chargement incohérent
            if (destination.getCategorieActeur() != null && (destination
                    .getCategorieActeur().equals(CATEGORIE_ACTEUR_34))) {
                if (!numeroSirenOk) {
                    validation.getAnomalie().add(creerAnomalie("J049", versionSchemaReference));
                }
            }

        } else {
            // J058 replaces every destination check above, but the blank-field checks below still
            // run.
            validation.getAnomalie().add(creerAnomalie("J058", versionSchemaReference));
        }

        // Contrôle J141
        if (circulation.getChargement() != null) {
            // Same blank rule as ControleCollecte: empty or spaces only, one separate J141 per
            // blank field. It is extended here to the destination's category, organisation
            // details, address and person.
            if (circulation.getChargement().getCategorieActeur() != null) {
                if (circulation.getChargement().getCategorieActeur().matches("^[ ]*$")) {
                    validation.getAnomalie().add(creerAnomalie("J141", versionSchemaReference));
                }
            }
            if (circulation.getChargement().getExploitationChargement()
                    .getNomOrganisation() != null) {
                if (circulation.getChargement().getExploitationChargement()
                        .getNomOrganisation().matches("^[ ]*$")) {
                    validation.getAnomalie().add(creerAnomalie("J141", versionSchemaReference));
                }
            }
        }

        if (circulation.getCodeAction() != null) {
            if (circulation.getCodeAction().value() != null) {
                if (circulation.getCodeAction().value().matches("^[ ]*$")) {
                    validation.getAnomalie().add(creerAnomalie("J141", versionSchemaReference));
                }
            }
        }
        if (circulation.getCommentaire() != null) {
            if (circulation.getCommentaire().matches("^[ ]*$")) {
                validation.getAnomalie().add(creerAnomalie("J141", versionSchemaReference));
            }
        }
        if (circulation.getCreateur() != null) {
            if (circulation.getCreateur().getNomOrganisation() != null) {
                if (circulation.getCreateur().getNomOrganisation().matches("^[ ]*$")) {
                    validation.getAnomalie().add(creerAnomalie("J141", versionSchemaReference));
                }
            }
        }
        if (circulation.getDestinataire() != null) {
            if (circulation.getDestinataire().getNomOrganisation() != null) {
                if (circulation.getDestinataire().getNomOrganisation().matches("^[ ]*$")) {
                    validation.getAnomalie().add(creerAnomalie("J141", versionSchemaReference));
                }
            }
        }
        if (circulation.getDestination() != null) {
            if (circulation.getDestination().getCategorieActeur() != null) {
                if (circulation.getDestination().getCategorieActeur().matches("^[ ]*$")) {
                    validation.getAnomalie().add(creerAnomalie("J141", versionSchemaReference));
                }
            }
            if (circulation.getDestination().getOrganisationDetaillee() != null) {

                // Both the organisation's address and the person's address are tested, so the same
                // blank postcode given in both places gives two J141.
                if (circulation.getDestination().getOrganisationDetaillee().getAdresse() != null) {
                    if (circulation.getDestination().getOrganisationDetaillee().getAdresse()
                            .getCodePostal() != null) {
                        if (circulation.getDestination().getOrganisationDetaillee()
                                .getAdresse().getCodePostal().matches("^[ ]*$")) {
                            validation.getAnomalie()
                                    .add(creerAnomalie("J141", versionSchemaReference));
                        }
                    }
                    if (circulation.getDestination().getOrganisationDetaillee().getAdresse()
                            .getLieuDit() != null) {
                        if (circulation.getDestination().getOrganisationDetaillee()
                                .getAdresse().getLieuDit().matches("^[ ]*$")) {
                            validation.getAnomalie()
                                    .add(creerAnomalie("J141", versionSchemaReference));
                        }
                    }
                    if (circulation.getDestination().getOrganisationDetaillee().getAdresse()
                            .getLocalite() != null) {
                        if (circulation.getDestination().getOrganisationDetaillee()
                                .getAdresse().getLocalite().matches("^[ ]*$")) {
                            validation.getAnomalie()
                                    .add(creerAnomalie("J141", versionSchemaReference));
                        }
                    }
                }
                if (circulation.getDestination().getOrganisationDetaillee()
                        .getNomOrganisation() != null) {
                    if (circulation.getDestination().getOrganisationDetaillee()
                            .getNomOrganisation().matches("^[ ]*$")) {
                        validation.getAnomalie().add(creerAnomalie("J141", versionSchemaReference));
                    }
                }
                if (circulation.getDestination().getOrganisationDetaillee()
                        .getNumeroCertificat() != null) {
                    if (circulation.getDestination().getOrganisationDetaillee()
                            .getNumeroCertificat().matches("^[ ]*$")) {
                        validation.getAnomalie().add(creerAnomalie("J141", versionSchemaReference));
                    }
                }
                if (circulation.getDestination().getOrganisationDetaillee()
                        .getPersonne() != null) {
                    if (circulation.getDestination().getOrganisationDetaillee()
                            .getPersonne().getAdresse() != null) {
                        if (circulation.getDestination().getOrganisationDetaillee()
                                .getPersonne().getAdresse().getCodePostal() != null) {
                            if (circulation.getDestination().getOrganisationDetaillee()
                                    .getPersonne().getAdresse().getCodePostal()
                                    .matches("^[ ]*$")) {
                                validation.getAnomalie().add(
                                        creerAnomalie("J141", versionSchemaReference));
                            }
                        }
                        if (circulation.getDestination().getOrganisationDetaillee()
                                .getPersonne().getAdresse().getLieuDit() != null) {
                            if (circulation.getDestination().getOrganisationDetaillee()
                                    .getPersonne().getAdresse().getLieuDit()
                                    .matches("^[ ]*$")) {
                                validation.getAnomalie().add(
                                        creerAnomalie("J141", versionSchemaReference));
                            }
                        }
                        if (circulation.getDestination().getOrganisationDetaillee()
                                .getPersonne().getAdresse().getLocalite() != null) {
                            if (circulation.getDestination().getOrganisationDetaillee()
                                    .getPersonne().getAdresse().getLocalite()
                                    .matches("^[ ]*$")) {
                                validation.getAnomalie().add(
                                        creerAnomalie("J141", versionSchemaReference));
                            }
                        }
                    }
                    if (circulation.getDestination().getOrganisationDetaillee()
                            .getPersonne().getNomDeFamille() != null) {
                        if (circulation.getDestination().getOrganisationDetaillee()
                                .getPersonne().getNomDeFamille().matches("^[ ]*$")) {
                            validation.getAnomalie().add(creerAnomalie("J141", versionSchemaReference));
                        }
                    }
                    if (circulation.getDestination().getOrganisationDetaillee()
                            .getPersonne().getPrenom() != null) {
                        if (circulation.getDestination().getOrganisationDetaillee()
                                .getPersonne().getPrenom().matches("^[ ]*$")) {
                            validation.getAnomalie().add(creerAnomalie("J141", versionSchemaReference));
                        }
                    }
                }
            }
        }
        if (circulation.getIdentifiant() != null) {
            if (circulation.getIdentifiant().matches("^[ ]*$")) {
                validation.getAnomalie().add(creerAnomalie("J141", versionSchemaReference));
            }
        }
        if (circulation.getOrganisationTransport() != null) {
            if (circulation.getOrganisationTransport().getNomOrganisation() != null) {
                if (circulation.getOrganisationTransport().getNomOrganisation()
                        .matches("^[ ]*$")) {
                    validation.getAnomalie().add(creerAnomalie("J141", versionSchemaReference));
                }
            }
            if (circulation.getOrganisationTransport().getTypeTransporteur() != null) {
                if (circulation.getOrganisationTransport().getTypeTransporteur()
                        .value() != null) {
                    if (circulation.getOrganisationTransport().getTypeTransporteur()
                            .value().matches("^[ ]*$")) {
                        validation.getAnomalie().add(creerAnomalie("J141", versionSchemaReference));
                    }
                }
            }
        }
        if (circulation.getVehiculeUtilise() != null) {
            if (circulation.getVehiculeUtilise().getNumeroMineralogique() != null) {
                if (circulation.getVehiculeUtilise().getNumeroMineralogique()
                        .matches("^[ ]*$")) {
                    validation.getAnomalie().add(creerAnomalie("J141", versionSchemaReference));
                }
            }
            if (circulation.getVehiculeUtilise().getTypeVehicule() != null) {
                if (circulation.getVehiculeUtilise().getTypeVehicule().matches("^[ ]*$")) {
                    validation.getAnomalie().add(creerAnomalie("J141", versionSchemaReference));
                }
            }
        }

        // mise à jour de la qualification
        validation.setQualification(validation.getAnomalie().size() == 0 ? true : false);

        // mise à jour de la balise validation;
        circulation.setValidation(validation);
    }

    /**
     * Unloading counterpart of the loading method. It checks the provenance instead of the
     * destination and uses J064, J041, J046 and J016 where the loading side uses J063, J040, J044
     * and J015. The provenance rules differ in a few places: NumeroAgrementSanitaire falls to
     * J048, the placeholder number is checked through J142 and J057, and J034 restricts the
     * provenance category.
     */
    private static void ControlerCirculationOrienteeDechargement(
            CirculationOrienteeDechargement circulation, String versionSchemaReference) {
        Validation validation = circulation.getValidation();
        if (validation == null) {
            validation = new Validation();
        }

        // Saisie de plusieurs immatriculations de type “NumeroStructureDelegataire” J064
        List<Immatriculation> lstImmaCreateur = circulation.getCreateur()
                .getImmatriculation();
        for (Immatriculation immatCrea : lstImmaCreateur) {
            if (immatCrea.getTypeIdentifiant().value().equals(IMMA_NUM_DELEGATAIRE)) {
                validation.getAnomalie().add(creerAnomalie("J064", versionSchemaReference));
            }
        }

        Dechargement dechargement = circulation.getDechargement();
        // J041 - Désignation - Délégataire / Exportation
        if (dechargement.isTemoinDelegation()) {
            validation.getAnomalie().add(creerAnomalie("J041", versionSchemaReference));
        }

        // Contrôle Dechargement
        if (dechargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_10)) {
            // Category 10 unloadings need both a vehicle and a transport organisation, else J046.
            if (circulation.getVehiculeUtilise() == null
                    || circulation.getOrganisationTransport() == null) {
                validation.getAnomalie().add(creerAnomalie("J046", versionSchemaReference));
            }
        }

        // Cohérence entre le numéro d’exploitation du déchargement et le créateur
        List<Immatriculation> lstImma = dechargement.getExploitationDeDechargement()
                .getImmatriculation();
        for (Immatriculation immatriculation : lstImma) {
            if (immatriculation.getTypeIdentifiant().value().equals(IMMA_NUM_EXPLOIT)) {
                Organisation createur = circulation.getCreateur();
                List<Immatriculation> lstImmaCrea = createur.getImmatriculation();
                for (Immatriculation immatCrea : lstImmaCrea) {
                    if (immatCrea.getTypeIdentifiant().value().equals(IMMA_CODE_MOIPG)) {
                        // Pour les codes Emetteur correspondant à la description métier "MOIPG"
                        // On regarde si il s'agit d'un corse et ont traite le code de la corse
                        // différement
                        String identifiant = immatCrea.getIdentifiant();

                        // Same MOIPG matching as the loading method, reporting J016. The code must
                        // be six characters ending in IPG, and its leading digits are matched from
                        // offset 2 of the farm number, with 2A and 2B mapped to 20 and 974 to 98.
                        if (identifiant.length() == 6 && identifiant.endsWith("IPG")) {
                            if (identifiant.charAt(0) == '0') {
                                if (!(identifiant.subSequence(1, 3).equals("2A")
                                        || identifiant.subSequence(1, 3).equals("2B") || immatriculation
                                            .getIdentifiant().startsWith(identifiant.substring(1, 3), 2))) {
                                    validation.getAnomalie().add(
                                            creerAnomalie("J016", versionSchemaReference));
                                }
                                if ((identifiant.subSequence(1, 3).equals("2A") || identifiant
                                        .subSequence(1, 3).equals("2B"))
                                        && !(immatriculation.getIdentifiant().startsWith("20", 2))) {
                                    validation.getAnomalie().add(
                                            creerAnomalie("J016", versionSchemaReference));
                                }
                            } else if (identifiant.charAt(0) != '0'
                                    && !identifiant.subSequence(0, 3).equals("974")) {
                                if (!(immatriculation.getIdentifiant().startsWith(identifiant
                                        .substring(0, 3), 2))) {
                                    validation.getAnomalie().add(
                                            creerAnomalie("J016", versionSchemaReference));
                                }
                            } else {
                                if (identifiant.charAt(0) != '0'
                                        && identifiant.subSequence(0, 3).equals("974")) {
                                    if (!(immatriculation.getIdentifiant().startsWith("98", 2))) {
                                        validation.getAnomalie().add(
                                                creerAnomalie("J016", versionSchemaReference));
                                    }
                                }
                            }
                        } else {
                            validation.getAnomalie().add(creerAnomalie("J016", versionSchemaReference));
                        }
                    } else {
                        // Pour tous les autres codes Emetteur
                        if (!immatCrea.getIdentifiant()
                                .equals(immatriculation.getIdentifiant())) {
                            validation.getAnomalie()
                                    .add(creerAnomalie("J016", versionSchemaReference));
                        }
                    }
                }
            }
        }

        // Contrôle Provenance
        Provenance provenance = circulation.getProvenance();
        // More than two provenance immatriculations gives J058 and skips the checks that follow;
        // J034 below still runs.
        List<Immatriculation> lstImmaDest = provenance.getOrganisationDetaillee()
                .getImmatriculation();
        // J058 - au plus deux immatriculations
        if (lstImmaDest.size() <= 2) {

            boolean testNumeroSiren = false;
            boolean numeroSirenOk = false;
            boolean numeroExploitationOk = false;
            boolean numeroInexistantOk = false;

            if (lstImmaDest.size() == 2) {
                testNumeroSiren = true;
            }

            for (Immatriculation immatDest : lstImmaDest) {
                if (immatDest.getTypeIdentifiant().value().equals(IMMA_NUM_EXPLOIT)) {
                    numeroExploitationOk = true;
                    // The placeholder only sets numeroInexistantOk here. Its address and name
                    // requirements are tested after the type branches, through J142.
                    if (!immatDest.getIdentifiant().equals(NUM_INEXISTANT)) {
                        if (!Utils.isIdentifiantNational(immatDest.getIdentifiant())) {
                            validation.getAnomalie().add(
                                    creerAnomalie("J033", versionSchemaReference));
                        }
                    } else {
                        numeroInexistantOk = true;
                    }
                } else if (immatDest.getTypeIdentifiant().value().equals(IMMA_NUM_SIREN)) {
                    numeroSirenOk = true;
                    if (!Utils.isNumeroSiren(immatDest.getIdentifiant())) {
                        validation.getAnomalie().add(creerAnomalie("J030", versionSchemaReference));
                    }
                }
                // J037 - Désignation d'un acteur étranger comme destinataire incorrecte
                else if (!(immatDest.getTypeIdentifiant().value().equals(IMMA_CERTIF_UE) || immatDest
                        .getTypeIdentifiant().value().equals(IMMA_CERTIF_PAYS_TIERS))) {
                    // Unlike the destination, a provenance has no NumeroAgrementSanitaire branch,
                    // so such an immatriculation gets J048 like any unlisted type.
                    validation.getAnomalie().add(creerAnomalie("J048", versionSchemaReference));
                } else {
                    if (!immatDest.getIdentifiant().equals(ETRANGER)) {
                        validation.getAnomalie().add(creerAnomalie("J037", versionSchemaReference));
                    }
                    if (circulation.getProvenance().getOrganisationDetaillee()
                            .getNumeroCertificat() == null
                            || circulation.getProvenance().getOrganisationDetaillee()
                                    .getNumeroCertificat().equals("")) {
                        validation.getAnomalie().add(creerAnomalie("J038", versionSchemaReference));
                    }
                    // Contrôle cohérence.
                    if (circulation.getVehiculeUtilise() == null
                            || circulation.getOrganisationTransport() == null) {
                        // Certificate-type provenances need a vehicle and a transport
                        // organisation, else J054.
                        validation.getAnomalie().add(creerAnomalie("J054", versionSchemaReference));
                    }

                }
                // J037 - Désignation d'un acteur étranger comme destinataire incorrecte
                // Vérification cohérence destinataire étranger et certificat J037
                if (immatDest.getIdentifiant().equals(ETRANGER)
                        && !(immatDest.getTypeIdentifiant().value().equals(IMMA_CERTIF_UE) || immatDest
                                .getTypeIdentifiant().value().equals(IMMA_CERTIF_PAYS_TIERS))) {
                    validation.getAnomalie().add(creerAnomalie("J037", versionSchemaReference));
                }

                // Contrôle du numéro d’exploitation provenance si inexistant
                if (immatDest.getTypeIdentifiant().value().equals(IMMA_NUM_EXPLOIT)
                        && immatDest.getIdentifiant().equals(NUM_INEXISTANT)) {

                    // Each missing piece adds its own J142: a null or empty postcode, locality,
                    // family name or first name. A missing address adds one J142, and so does a
                    // missing person. Example: an address with a postcode but no locality, and no
                    // person, gives two J142. A string of spaces passes here, since only "" is
                    // tested.
                    if (provenance.getOrganisationDetaillee().getAdresse() != null) {
                        if (provenance.getOrganisationDetaillee().getAdresse()
                                .getCodePostal() == null
                                || "".equals(provenance.getOrganisationDetaillee()
                                        .getAdresse().getCodePostal())) {
                            validation.getAnomalie()
                                    .add(creerAnomalie("J142", versionSchemaReference));
                        }
                        if (provenance.getOrganisationDetaillee().getAdresse()
                                .getLocalite() == null
                                || "".equals(provenance.getOrganisationDetaillee()
                                        .getAdresse().getLocalite())) {
                            validation.getAnomalie()
                                    .add(creerAnomalie("J142", versionSchemaReference));
                        }
                    } else {
                        validation.getAnomalie().add(creerAnomalie("J142", versionSchemaReference));
                    }
                    if (provenance.getOrganisationDetaillee().getPersonne() != null) {
                        if (provenance.getOrganisationDetaillee().getPersonne()
                                .getNomDeFamille() == null
                                || "".equals(provenance.getOrganisationDetaillee()
                                        .getPersonne().getNomDeFamille())) {
                            validation.getAnomalie()
                                    .add(creerAnomalie("J142", versionSchemaReference));
                        }
                        if (provenance.getOrganisationDetaillee().getPersonne()
                                .getPrenom() == null
                                || "".equals(provenance.getOrganisationDetaillee()
                                        .getPersonne().getPrenom())) {
                            validation.getAnomalie()
                                    .add(creerAnomalie("J142", versionSchemaReference));
                        }
                    } else {
                        validation.getAnomalie().add(creerAnomalie("J142", versionSchemaReference));
                    }
                }
            }

            // Contrôle à faire si le numéro SIREN est inscrit comme numéro supplémentaire au
            // numéro d’exploitation (10 caractères) J059
            if (testNumeroSiren && !numeroSirenOk) {
                validation.getAnomalie().add(creerAnomalie("J059", versionSchemaReference));
            }

            // Contrôle de la cohérence des informations en fonction de la saisie de la
            // catégorie d’acteur J053
            if (numeroSirenOk && !numeroExploitationOk) {
                // A provenance identified by SIREN without a NumeroExploitation needs a vehicle
                // and a transport organisation, else J053.
                if (circulation.getVehiculeUtilise() == null
                        || circulation.getOrganisationTransport() == null) {
                    validation.getAnomalie().add(creerAnomalie("J053", versionSchemaReference));
                }
            }

            // Contrôle du type d’établissement J055
            if (provenance.getCategorieActeur() != null && (provenance
                    .getCategorieActeur().equals(CATEGORIE_ACTEUR_10) || provenance
                    .getCategorieActeur().equals(CATEGORIE_ACTEUR_31) || provenance
                    .getCategorieActeur().equals(CATEGORIE_ACTEUR_32))) {
                // Provenances of category 10, 31 or 32 need a NumeroExploitation (J055), and
                // category 34 needs a NumeroSIREN (J056). A null category skips both.
                if (!numeroExploitationOk) {
                    validation.getAnomalie().add(creerAnomalie("J055", versionSchemaReference));
                }
            }

            // Contrôle du type d’acteur J056
            if (provenance.getCategorieActeur() != null
                    && provenance.getCategorieActeur().equals(CATEGORIE_ACTEUR_34)) {
                if (!numeroSirenOk) {
                    validation.getAnomalie().add(creerAnomalie("J056", versionSchemaReference));
                }
            }

            // Contrôle du type d’acteur J057
            if (!dechargement.getCategorieActeur().equals(CATEGORIE_ACTEUR_40)) {
                // For any unloading category other than 40, a placeholder farm number in the
                // provenance gives J057. numeroExploitationOk is always true when
                // numeroInexistantOk is, because both are set in the same branch.
                if (numeroExploitationOk && numeroInexistantOk) {
                    validation.getAnomalie().add(creerAnomalie("J057", versionSchemaReference));
                }
            }
        } else {
            validation.getAnomalie().add(creerAnomalie("J058", versionSchemaReference));
        }

        // J034 - Type d’établissement non prise en charge
        if (provenance.getCategorieActeur() != null) {
            // Runs even after J058. A provenance category other than 10, 31, 32 or 34 gives J034;
            // a null category gives nothing.
            if (!(provenance.getCategorieActeur().equals(CATEGORIE_ACTEUR_10)
                    || provenance.getCategorieActeur().equals(CATEGORIE_ACTEUR_31)
                    || provenance.getCategorieActeur().equals(CATEGORIE_ACTEUR_32) || provenance
                    .getCategorieActeur().equals(CATEGORIE_ACTEUR_34))) {
                validation.getAnomalie().add(creerAnomalie("J034", versionSchemaReference));
            }
        }

        // Contrôle J141
        if (circulation.getDechargement() != null) {
            // Same blank-field checks as the loading method, applied to the unloading part, the
            // record itself and the provenance's details, address and person.
            if (circulation.getDechargement().getCategorieActeur() != null) {
                if (circulation.getDechargement().getCategorieActeur().matches("^[ ]*$")) {
                    validation.getAnomalie().add(creerAnomalie("J141", versionSchemaReference));
                }
            }
            if (circulation.getDechargement().getExploitationDeDechargement() != null) {
                if (circulation.getDechargement().getExploitationDeDechargement()
                        .getNomOrganisation() != null) {
                    if (circulation.getDechargement().getExploitationDeDechargement()
                            .getNomOrganisation().matches("^[ ]*$")) {
                        validation.getAnomalie().add(creerAnomalie("J141", versionSchemaReference));
                    }
                }
            }
        }

        if (circulation.getCodeAction() != null) {
            if (circulation.getCodeAction().value() != null) {
                if (circulation.getCodeAction().value().matches("^[ ]*$")) {
                    validation.getAnomalie().add(creerAnomalie("J141", versionSchemaReference));
                }
            }
        }
        if (circulation.getCommentaire() != null) {
            if (circulation.getCommentaire().matches("^[ ]*$")) {
                validation.getAnomalie().add(creerAnomalie("J141", versionSchemaReference));
            }
        }
        if (circulation.getCreateur() != null) {
            if (circulation.getCreateur().getNomOrganisation() != null) {
                if (circulation.getCreateur().getNomOrganisation().matches("^[ ]*$")) {
                    validation.getAnomalie().add(creerAnomalie("J141", versionSchemaReference));
                }
            }
        }
        if (circulation.getDestinataire() != null) {
            if (circulation.getDestinataire().getNomOrganisation() != null) {
                if (circulation.getDestinataire().getNomOrganisation().matches("^[ ]*$")) {
                    validation.getAnomalie().add(creerAnomalie("J141", versionSchemaReference));
                }
            }
        }

        if (circulation.getProvenance() != null) {
            if (circulation.getProvenance().getCategorieActeur() != null) {
                if (circulation.getProvenance().getCategorieActeur().matches("^[ ]*$")) {
                    validation.getAnomalie().add(creerAnomalie("J141", versionSchemaReference));
                }
            }
            if (circulation.getProvenance().getOrganisationDetaillee() != null) {

                if (circulation.getProvenance().getOrganisationDetaillee().getAdresse() != null) {
                    if (circulation.getProvenance().getOrganisationDetaillee().getAdresse()
                            .getCodePostal() != null) {
                        if (circulation.getProvenance().getOrganisationDetaillee().getAdresse()
                                .getCodePostal().matches("^[ ]*$")) {
                            validation.getAnomalie()
                                    .add(creerAnomalie("J141", versionSchemaReference));
                        }
                    }
                    if (circulation.getProvenance().getOrganisationDetaillee().getAdresse()
                            .getLieuDit() != null) {
                        if (circulation.getProvenance().getOrganisationDetaillee().getAdresse()
                                .getLieuDit().matches("^[ ]*$")) {
                            validation.getAnomalie()
                                    .add(creerAnomalie("J141", versionSchemaReference));
                        }
                    }
                    if (circulation.getProvenance().getOrganisationDetaillee().getAdresse()
                            .getLocalite() != null) {
                        if (circulation.getProvenance().getOrganisationDetaillee().getAdresse()
                                .getLocalite().matches("^[ ]*$")) {
                            validation.getAnomalie()
                                    .add(creerAnomalie("J141", versionSchemaReference));
                        }
                    }
                }
                if (circulation.getProvenance().getOrganisationDetaillee()
                        .getNomOrganisation() != null) {
                    if (circulation.getProvenance().getOrganisationDetaillee()
                            .getNomOrganisation().matches("^[ ]*$")) {
                        validation.getAnomalie().add(creerAnomalie("J141", versionSchemaReference));
                    }
                }
                if (circulation.getProvenance().getOrganisationDetaillee()
                        .getNumeroCertificat() != null) {
                    if (circulation.getProvenance().getOrganisationDetaillee()
                            .getNumeroCertificat().matches("^[ ]*$")) {
                        validation.getAnomalie().add(creerAnomalie("J141", versionSchemaReference));
                    }
                }
                if (circulation.getProvenance().getOrganisationDetaillee()
                        .getPersonne() != null) {
                    if (circulation.getProvenance().getOrganisationDetaillee().getPersonne()
                            .getAdresse() != null) {
                        if (circulation.getProvenance().getOrganisationDetaillee()
                                .getPersonne().getAdresse().getCodePostal() != null) {
                            if (circulation.getProvenance().getOrganisationDetaillee()
                                    .getPersonne().getAdresse().getCodePostal()
                                    .matches("^[ ]*$")) {
                                validation.getAnomalie().add(
                                        creerAnomalie("J141", versionSchemaReference));
                            }
                        }
                        if (circulation.getProvenance().getOrganisationDetaillee()
                                .getPersonne().getAdresse().getLieuDit() != null) {
                            if (circulation.getProvenance().getOrganisationDetaillee()
                                    .getPersonne().getAdresse().getLieuDit()
                                    .matches("^[ ]*$")) {
                                validation.getAnomalie().add(
                                        creerAnomalie("J141", versionSchemaReference));
                            }
                        }
                        if (circulation.getProvenance().getOrganisationDetaillee()
                                .getPersonne().getAdresse().getLocalite() != null) {
                            if (circulation.getProvenance().getOrganisationDetaillee()
                                    .getPersonne().getAdresse().getLocalite()
                                    .matches("^[ ]*$")) {
                                validation.getAnomalie().add(
                                        creerAnomalie("J141", versionSchemaReference));
                            }
                        }
                    }
                    if (circulation.getProvenance().getOrganisationDetaillee().getPersonne()
                            .getNomDeFamille() != null) {
                        if (circulation.getProvenance().getOrganisationDetaillee()
                                .getPersonne().getNomDeFamille().matches("^[ ]*$")) {
                            validation.getAnomalie()
                                    .add(creerAnomalie("J141", versionSchemaReference));
                        }
                    }
                    if (circulation.getProvenance().getOrganisationDetaillee().getPersonne()
                            .getPrenom() != null) {
                        if (circulation.getProvenance().getOrganisationDetaillee()
                                .getPersonne().getPrenom().matches("^[ ]*$")) {
                            validation.getAnomalie()
                                    .add(creerAnomalie("J141", versionSchemaReference));
                        }
                    }
                }
            }
        }
        if (circulation.getIdentifiant() != null) {
            if (circulation.getIdentifiant().matches("^[ ]*$")) {
                validation.getAnomalie().add(creerAnomalie("J141", versionSchemaReference));
            }
        }
        if (circulation.getOrganisationTransport() != null) {
            if (circulation.getOrganisationTransport().getNomOrganisation() != null) {
                if (circulation.getOrganisationTransport().getNomOrganisation()
                        .matches("^[ ]*$")) {
                    validation.getAnomalie().add(creerAnomalie("J141", versionSchemaReference));
                }
            }
            if (circulation.getOrganisationTransport().getTypeTransporteur() != null) {
                if (circulation.getOrganisationTransport().getTypeTransporteur()
                        .value() != null) {
                    if (circulation.getOrganisationTransport().getTypeTransporteur()
                            .value().matches("^[ ]*$")) {
                        validation.getAnomalie().add(creerAnomalie("J141", versionSchemaReference));
                    }
                }
            }
        }
        if (circulation.getVehiculeUtilise() != null) {
            if (circulation.getVehiculeUtilise().getNumeroMineralogique() != null) {
                if (circulation.getVehiculeUtilise().getNumeroMineralogique()
                        .matches("^[ ]*$")) {
                    validation.getAnomalie().add(creerAnomalie("J141", versionSchemaReference));
                }
            }
            if (circulation.getVehiculeUtilise().getTypeVehicule() != null) {
                if (circulation.getVehiculeUtilise().getTypeVehicule().matches("^[ ]*$")) {
                    validation.getAnomalie().add(creerAnomalie("J141", versionSchemaReference));
                }
            }
        }
        // mise à jour de la qualification
        validation.setQualification(validation.getAnomalie().size() == 0 ? true : false);

        // mise à jour de la balise validation;
        circulation.setValidation(validation);
    }

    /**
     * Builds one anomaly from the code converted by OCAnomalyCodeType.fromValue, the anomaly type
     * "1", and the message text MsgErr returns for the code and schema version. isIdentifiantOK
     * fills the same three fields by hand instead of calling this.
     */
    private static Anomalie creerAnomalie(String codeErreur, String versionSchemaReference) {

        Anomalie anomalie = new Anomalie();
        anomalie.setCodeAnomalie(OCAnomalyCodeType.fromValue(codeErreur));
        anomalie.setTypeAnomalie("1");
        anomalie.setLibelleAnomalie(MsgErr.getMsgErr(codeErreur, versionSchemaReference));
        return anomalie;
    }

    /**
     * Compares an event's date and optional time with dateCreation, and gives J052 when the event
     * falls after the file's creation. It depends on dateCreation having been set, which
     * VerifierCoherence does before any check runs.
     */
    private static List<Anomalie> ControleDate(XMLGregorianCalendar date,
            XMLGregorianCalendar heure, String versionSchemaReference) {
        List<Anomalie> anomalies = new ArrayList<Anomalie>();
        XMLGregorianCalendar dateHeure = null;

        // A null date skips the check even when a time is given. A null time leaves the date's own
        // time fields, if any, in the comparison.
        if (date != null) {
            // Cloned so that the time and timezone set below do not alter the date object held by
            // the record.
            dateHeure = (XMLGregorianCalendar) date.clone();
            if (heure != null) {
                // The time's offset replaces the date's. Example: a date combined with 14:30:00 at
                // +60 minutes becomes that day at 14:30:00, +60. A time without an offset leaves
                // the combined value with none.
                dateHeure.setTimezone(heure.getTimezone());
                dateHeure.setTime(heure.getHour(), heure.getMinute(), heure.getSecond());
            }
            // compare returns LESSER when the creation instant precedes the event. Example:
            // creation at 10:00 UTC and an event at 11:00 UTC the same day gives LESSER, hence
            // J052. Under XMLGregorianCalendar ordering rules, a value with an offset compared
            // with one without can come out INDETERMINATE, which raises nothing.
            if (dateCreation.compare(dateHeure) == DatatypeConstants.LESSER) {
                anomalies.add(creerAnomalie("J052", versionSchemaReference));
            }
        }

        return anomalies;
    }

}
