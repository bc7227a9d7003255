/*
 * A command-line tool that makes detached CMS/PKCS#7 signatures over files, verifies them against
 * a CA directory or built-in root certificates, and sends OCSP and time-stamp requests over HTTP.
 * main registers the Kalkan provider if it is missing, opens an appended log file and dispatches
 * on the first argument to exactly one operation. It closes the log afterwards. Every operation
 * writes through writeLog into that shared log, and providerName, set by main, must be in place
 * before the signing, verifying and OCSP code asks for provider services. Most failures are
 * printed as stack traces instead of being thrown, so results show up only in output files, the
 * log and standard output.
 */
package kz.gallavo.service;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import kz.gov.pki.kalkan.asn1.ASN1EncodableVector;
import kz.gov.pki.kalkan.asn1.ASN1InputStream;
import kz.gov.pki.kalkan.asn1.ASN1OctetString;
import kz.gov.pki.kalkan.asn1.ASN1Sequence;
import kz.gov.pki.kalkan.asn1.DERObject;
import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;
import kz.gov.pki.kalkan.asn1.DEROctetString;
import kz.gov.pki.kalkan.asn1.DERSequence;
import kz.gov.pki.kalkan.asn1.DERSet;
import kz.gov.pki.kalkan.asn1.DERTaggedObject;
import kz.gov.pki.kalkan.asn1.cms.Attribute;
import kz.gov.pki.kalkan.asn1.cms.AttributeTable;
import kz.gov.pki.kalkan.asn1.cms.CMSAttributes;
import kz.gov.pki.kalkan.asn1.cms.CMSObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.ocsp.OCSPRequest;
import kz.gov.pki.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.x509.GeneralName;
import kz.gov.pki.kalkan.asn1.x509.X509Extensions;
import kz.gov.pki.kalkan.asn1.x509.X509ObjectIdentifiers;
import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.gov.pki.kalkan.jce.provider.cms.CMSProcessableByteArray;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedDataGenerator;
import kz.gov.pki.kalkan.jce.provider.cms.SignerId;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformation;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformationStore;
import kz.gov.pki.kalkan.tsp.TimeStampResponse;
import kz.gov.pki.kalkan.util.encoders.Base64;
import kz.gov.pki.kalkan.util.encoders.Hex;
import kz.gov.pki.kalkan.x509.extension.X509ExtensionUtil;

/**
 * All state is static, so the log writer, provider name and fallback roots are shared by every
 * method for the life of the process.
 */
public class CryptoService {
	
	/**
	 * Set in main from the Kalkan provider's name and passed to KeyStore, MessageDigest,
	 * CertStore, CertificateFactory and CMS calls so they resolve to that provider.
	 */
	private static String providerName;
	/**
	 * Set just before CreateSignf runs; the elapsed time printed after a successful signature is
	 * measured from this value.
	 */
	private static long startTime;
    private static PrintWriter log;
    /**
     * Opened in append mode by main and closed at its end; writeLog depends on it being open, and
     * closing it flushes the buffered lines to disk.
     */
    private static FileWriter logFile;

    /**
     * Created first thing in main, registered with Security if needed, and also handed directly to
     * TSPUtil for time-stamp requests.
     */
    private static Provider kalkanProvider;
    
    /**
     * Formats a millisecond duration as hh:mm:ss.mmm, for example 3723456 ms gives 456 ms, then
     * 3723 s gives 03 s, (3723 % 3600) / 60 = 2 min and 1 h, so "01:02:03.456"; hours are not
     * wrapped at 24 and can grow past two digits.
     */
    public static String getTime(long elapsedTime)
    {
        // The patterns are built at run time: "%%0%dd" with 2 gives "%02d" and with 3 gives
        // "%03d", the zero-padded widths used below.
        String format = String.format("%%0%dd", 2);
        String format2 = String.format("%%0%dd", 3);
        String ms = String.format(format2, elapsedTime % 1000);
        elapsedTime = elapsedTime / 1000;
        String seconds = String.format(format, elapsedTime % 60);
        String minutes = String.format(format, (elapsedTime % 3600) / 60);
        String hours = String.format(format, elapsedTime / 3600);
        return hours + ":" + minutes + ":" + seconds + "." + ms;
    }
    
    /**
     * Appends one newline-terminated line; any exception, including a null logFile before main
     * opens it, is printed and swallowed so logging does not abort the operation in progress.
     */
    public static void writeLog(String st)
    {
    	try
    	{
    		logFile.write(st + "\n");
    	} catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    public static void main(String[] args) {
		kalkanProvider = new KalkanProvider();
		// Usage is printed when fewer than five arguments are given, or fewer than six for signf
		// and verify; for example "ocsp log cert url out" has five and passes, while signf with
		// five does not. An unknown command with enough arguments opens the log and does nothing
		// else.
		if (args.length < 5 || args.length < 6 && (args[0].equals("signf") || args[0].equals("verify")))
		{
			System.out.println("usage:");
			System.out.println("\tsignf [log file] [key file] [password] [in file] [out file pkcs#7]");
			System.out.println("\tverify [log file] [pkcs#7 file] [in file] [out certificate file] [CA directory]");
			System.out.println("\tocsp [log file] [certificate file] [OCSP url] [out response file]");
			System.out.println("\ttsp [log file] [hash file] [TSA url] [out response file]");
		} else
		{
			try {
				// If the log cannot be opened, main returns before registering the provider or
				// running any operation.
				logFile = new FileWriter(args[1], true);
				writeLog("Run Crypto Service parametr: " + args[0]);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			// The provider is registered only when no installed provider has the same name, so
			// repeated runs in one JVM do not add it twice.
			boolean exists = false;
			Provider[] providers = Security.getProviders();
			for(Provider p:providers)
			{
				if (p.getName().equals(kalkanProvider.getName()))
					exists = true;
			}
			if (!exists)
			{
				Security.addProvider(kalkanProvider);
			}
			providerName = kalkanProvider.getName();
			if (args[0].equals("signf"))
			{
				// Only the signf path is timed, and the time is printed only when CreateSignf
				// reports success.
				startTime = System.currentTimeMillis(); 
				if (CreateSignf(args[2],args[3],args[4],args[5]))
					System.out.println("Create time sign: " + getTime(System.currentTimeMillis() - startTime));
			} else if (args[0].equals("verify"))
			{
				VerifySign(args[2], args[3], args[4], args[5]);
			} else if (args[0].equals("ocsp"))
			{
				RequestOCSP(args[2], args[3], args[4]);
			} else if (args[0].equals("tsp"))
			{
				RequestTSP(args[2], args[3], args[4]);
			}
			// Closing flushes the lines buffered by FileWriter; without it the log could be left
			// incomplete.
			try {
				logFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Streams the input file through the named digest in 1 MiB chunks and writes only the raw
	 * digest bytes to the output file, replacing its contents.
	 */
	private static void CreateHash(String fName_in, String fName_out, String alg)
	{
		try {
			MessageDigest md = MessageDigest.getInstance(alg);

			FileInputStream fis = new FileInputStream(new File(fName_in));

            FileOutputStream fos = new FileOutputStream(new File(fName_out));
        		    
            byte[] dataBytes = new byte[1024*1024];
		    int nread = 0; 

		    // read may return fewer bytes than the buffer holds, so only nread bytes are fed to
		    // the digest; -1 marks end of file.
		    while ((nread = fis.read(dataBytes)) != -1) {
		      md.update(dataBytes, 0, nread);
		    }
		    fis.close();

		    byte[] hash = md.digest();
		    fos.write(hash);
		    fos.close();
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
    /**
     * Signs a file with the key from a PKCS#12 store, hashing the file itself and placing the
     * digest in signed attributes so the generator never sees the content; returns true only after
     * the DER signature has been written.
     */
    private static boolean CreateSignf(String fKey, String pass, String fName_in, String fName_out)
    {
    	try
		{
    		KeyStore store = KeyStore.getInstance("PKCS12", providerName);
            InputStream inputStream = new FileInputStream(fKey);
            store.load(inputStream, pass.toCharArray());
            Enumeration<String> als = store.aliases();
            String alias = null;
            // When the store holds several aliases, the last one enumerated is used; an empty
            // store leaves alias null.
            while(als.hasMoreElements())
            {
            	alias = als.nextElement();
            }
            PrivateKey privateKey = (PrivateKey) store.getKey(alias, pass.toCharArray());
            X509Certificate x509Certificate =  (X509Certificate) store.getCertificate(alias);
            // The OID of the signature on the certificate picks the digest: SHA-1 or SHA-256 for
            // the two matching RSA OIDs, and GOST 34.311-95 through the Kalkan provider for every
            // other OID, including other RSA variants.
            String sigAlgOid = x509Certificate.getSigAlgOID();

            CMSSignedData signedData = null;
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

            MessageDigest md = null;
            if  (sigAlgOid.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())) {
            	md = MessageDigest.getInstance(CMSSignedDataGenerator.DIGEST_SHA1);
            } else if  (sigAlgOid.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) {
            	md = MessageDigest.getInstance(CMSSignedDataGenerator.DIGEST_SHA256);
            } else {
            	md = MessageDigest.getInstance(CMSSignedDataGenerator.DIGEST_GOST34311_95, providerName);
            }
			FileInputStream fis = new FileInputStream(new File(fName_in));
	        		    
            byte[] dataBytes = new byte[1024*1024];
		    int nread = 0; 
		
		    while ((nread = fis.read(dataBytes)) != -1) {
		      md.update(dataBytes, 0, nread);
		    }
		    fis.close();

		    byte[] hash = md.digest();

		    // The messageDigest attribute must come from the same algorithm that addSigner
		    // receives below; the two if-chains on sigAlgOid keep them matched and must be changed
		    // together.
		    Attribute attr = new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(hash)));
	        Attribute attrContentType = new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data));
	        ASN1EncodableVector vector = new ASN1EncodableVector();

	        vector.add(attr);
	        vector.add(attrContentType);

            if (sigAlgOid.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())) {
                gen.addSigner(privateKey, x509Certificate, CMSSignedDataGenerator.DIGEST_SHA1, new AttributeTable(vector), null);
            } else if  (sigAlgOid.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) {
                gen.addSigner(privateKey, x509Certificate, CMSSignedDataGenerator.DIGEST_SHA256, new AttributeTable(vector), null);
            } else {
                gen.addSigner(privateKey, x509Certificate, CMSSignedDataGenerator.DIGEST_GOST34311_95, new AttributeTable(vector), null);
            }

            // The signer certificate is embedded so a verifier can find it by signer ID, as
            // VerifySign does through getCertificates on the signer's SID.
            ArrayList list = new ArrayList();
            list.add(x509Certificate);
            CertStore certStore = CertStore.getInstance(
                    "Collection",
                    new CollectionCertStoreParameters(list), providerName);
            gen.addCertificatesAndCRLs(certStore);
            // With null content and encapsulation false the result is a detached signature, so
            // verification needs the original file next to it, which is how VerifySign reads its
            // inputs.
            signedData = gen.generate(CMSSignedDataGenerator.DATA, null, false, providerName);
            
			FileOutputStream out = new FileOutputStream(fName_out);
            out.write(signedData.getEncoded());
            out.close();

            inputStream.close();
            return true;
		} catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
    }

    /**
     * Works like CreateSignf but treats the input file's bytes as the finished digest and puts
     * them unchanged into the messageDigest attribute; they must match the algorithm chosen from
     * the certificate, for example 32 bytes for SHA-256. CreateHash writes such a file when given
     * the matching algorithm name.
     */
    private static void CreateSign(String fKey, String pass, String fName_in, String fName_out)
    {
    	try
		{
    		KeyStore store = KeyStore.getInstance("PKCS12", providerName);
            InputStream inputStream = new FileInputStream(fKey);
            store.load(inputStream, pass.toCharArray());
            Enumeration<String> als = store.aliases();
            String alias = null;
            while(als.hasMoreElements())
            {
            	alias = als.nextElement();
            }
            PrivateKey privateKey = (PrivateKey) store.getKey(alias, pass.toCharArray());
            X509Certificate x509Certificate =  (X509Certificate) store.getCertificate(alias);
            String sigAlgOid = x509Certificate.getSigAlgOID();
            CMSSignedData signedData = null;
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

            {
				// The input file already holds the message digest
				FileInputStream in = new FileInputStream(fName_in);
				byte[] buf = new byte[in.available()];
				in.read(buf);
	            in.close();
				
				Attribute attr = new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(buf)));
		        Attribute attrContentType = new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data));
		        ASN1EncodableVector vector = new ASN1EncodableVector();

		        vector.add(attr);
		        vector.add(attrContentType);
		        
	            if (sigAlgOid.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())) {
	                gen.addSigner(privateKey, x509Certificate, CMSSignedDataGenerator.DIGEST_SHA1, new AttributeTable(vector), null);
	            } else if  (sigAlgOid.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) {
	                gen.addSigner(privateKey, x509Certificate, CMSSignedDataGenerator.DIGEST_SHA256, new AttributeTable(vector), null);
	            } else {
	                gen.addSigner(privateKey, x509Certificate, CMSSignedDataGenerator.DIGEST_GOST34311_95, new AttributeTable(vector), null);
	            }
	            ArrayList list = new ArrayList();
	            list.add(x509Certificate);
	            CertStore certStore = CertStore.getInstance(
	                    "Collection",
	                    new CollectionCertStoreParameters(list), providerName);
	            gen.addCertificatesAndCRLs(certStore);
	            signedData = gen.generate(CMSSignedDataGenerator.DATA, null, false, providerName);

				FileOutputStream out = new FileOutputStream(fName_out);
	            out.write(signedData.getEncoded());
	            out.close();
            }
            inputStream.close();
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
    }
	
	
	
	/**
	 * Reads the data and detached signature, checks each signer certificate against an issuer from
	 * caPath or the built-in roots, checks the CMS signature, and writes the signer certificate to
	 * fName_certificate; any exception, including a failed check, ends the run with a "not valid"
	 * log line.
	 */
	public static void VerifySign(String fSign, String fName_in, String fName_certificate, String caPath)
	{
		try
		{
			writeLog("VerifySign: " + fSign + ", data: " + fName_in + ", caPath: " + caPath);
			File caDir = new File(caPath);

			FileInputStream in = new FileInputStream(fName_in);
			byte[] buf = new byte[in.available()];
			in.read(buf);
			in.close();
			
			in = new FileInputStream(fSign);
			byte[] sign = new byte[in.available()];
			in.read(sign);
			in.close();
			
			
			// This GOST 34.11 digest of the whole data is only printed to standard output as
			// Base64; it is not compared with the hash inside the signature.
			MessageDigest digest = MessageDigest.getInstance(CMSSignedDataGenerator.DIGEST_GOST3411); 
			
			byte[] hs = digest.digest(buf);
			System.out.println(new String(Base64.encode(hs)));
			
			CMSProcessableByteArray data = new CMSProcessableByteArray(buf);

			// Pairs the detached content with the signature bytes; signer.verify later digests
			// this content to compare with the signed messageDigest attribute.
			CMSSignedData cms = new CMSSignedData(data, sign);

			SignerInformationStore  signers = cms.getSignerInfos();

			CertStore certs = cms.getCertificatesAndCRLs("Collection", providerName);
			Iterator it = signers.getSigners().iterator();

            // Starts true and becomes false when a signer has no matching certificate or
            // signer.verify fails; it is shared across signers, so once false no later signer logs
            // "PKCS#7 signature verified".
            boolean overAllResult = true;

			while (it.hasNext())
			{
				SignerInformation signer = (SignerInformation)it.next();

				System.out.println(signer.getSID().getIssuerAsString());

				SignerId signerConstraints = signer.getSID();

				// Looks up the embedded certificates that match the signer's issuer and serial
				// number.
				Collection<? extends Certificate> certCollection = certs.getCertificates(signerConstraints);
				if (certCollection.isEmpty())
				{
					overAllResult = false;
				}

				for (Certificate cert : certCollection)
				{
					FileOutputStream out;

					// The certificate is written before any check and again after the checks, so
					// the file holds it even when verification then throws; with several
					// certificates the last one processed remains.
					out = new FileOutputStream(fName_certificate);
					out.write(cert.getEncoded());
					out.close();

					writeLog("Certificate: ");
					// The serial is hex of its two's-complement bytes, for example 255 becomes
					// {0x00, 0xFF} and logs as "00ff".
					writeLog("\tSerialNumber: " + new String(Hex.encode(((X509Certificate)cert).getSerialNumber().toByteArray())));
					writeLog("\tSubject: " + ((X509Certificate)cert).getSubjectDN().toString());
					writeLog("\tIssuer: " + ((X509Certificate)cert).getIssuerDN().toString());
					writeLog("\tValidFrom: " + ((X509Certificate)cert).getNotBefore().toString());
					writeLog("\tValidTo: " + ((X509Certificate)cert).getNotAfter().toString());
					writeLog("\tExtended key usage: ");
					List<String> stringList = ((X509Certificate)cert).getExtendedKeyUsage();
					for(int i=0; stringList != null && i<stringList.size(); i++)
					{
						writeLog("\t\t" + stringList.get(i));
					}
					boolean[] KeyUsage = ((X509Certificate)cert).getKeyUsage();
					// A null result means the key usage extension is absent; nine false flags make
					// every check below skip, so nothing is listed.
					if (KeyUsage == null) KeyUsage = new boolean[9];
					writeLog("\tKey usage: ");
					if(KeyUsage[0]) writeLog("\t\tdigitalSignature");
					if(KeyUsage[1]) writeLog("\t\tnonRepudiation");
					if(KeyUsage[2]) writeLog("\t\tkeyEncipherment");
					if(KeyUsage[3]) writeLog("\t\tdataEncipherment");
					if(KeyUsage[4]) writeLog("\t\tkeyAgreement");
					if(KeyUsage[5]) writeLog("\t\tkeyCertSign");
					if(KeyUsage[6]) writeLog("\t\tcRLSign");
					if(KeyUsage[7]) writeLog("\t\tencipherOnly");
					if(KeyUsage[8]) writeLog("\t\tdecipherOnly");
					// The first two URIs of the first distribution point (or its only one) are logged; both CRL extensions are optional
					byte[] crldpExt = ((X509Certificate)cert).getExtensionValue(X509Extensions.CRLDistributionPoints.getId());
					if (crldpExt != null)
					{
						// getExtensionValue returns the extension wrapped in an OCTET STRING, so
						// the first parse unwraps it and the second reads the distribution point
						// sequence; then the first point's tagged distributionPoint field is taken
						// and its implicitly tagged fullName read as GeneralNames.
						DERSequence derSequence = (DERSequence)new ASN1InputStream(((DEROctetString)new ASN1InputStream(crldpExt).readObject()).getOctets()).readObject();
						DERTaggedObject derTaggedObject = (DERTaggedObject) ((DERSequence) derSequence.getObjectAt(0)).getObjectAt(0);
						
						ASN1Sequence crlNames = ASN1Sequence.getInstance((DERTaggedObject)derTaggedObject.getObject(), false);
						// Each name's octets are turned into text with the platform default
						// charset.
						String crl1 = new String( ((DEROctetString) ((DERTaggedObject) crlNames.getObjectAt(0)).getObject()).getOctets());
						String crl2 = crlNames.size() < 2 ? null : new String( ((DEROctetString) ((DERTaggedObject) crlNames.getObjectAt(1)).getObject()).getOctets());
						
						writeLog("\tCRL point 1: " + crl1);
						if (crl2 != null) writeLog("\tCRL point 2: " + crl2);
					}
					
					// The freshest CRL extension shares the distribution point layout, so the same
					// walk yields the delta CRL locations.
					crldpExt = ((X509Certificate)cert).getExtensionValue(X509Extensions.FreshestCRL.getId());
					if (crldpExt != null)
					{
						DERSequence derSequence = (DERSequence)new ASN1InputStream(((DEROctetString)new ASN1InputStream(crldpExt).readObject()).getOctets()).readObject();
						DERTaggedObject derTaggedObject = (DERTaggedObject) ((DERSequence) derSequence.getObjectAt(0)).getObjectAt(0);
						ASN1Sequence crlNames = ASN1Sequence.getInstance((DERTaggedObject)derTaggedObject.getObject(), false);
						String crl1 = new String( ((DEROctetString) ((DERTaggedObject) crlNames.getObjectAt(0)).getObject()).getOctets());
						String crl2 = crlNames.size() < 2 ? null : new String( ((DEROctetString) ((DERTaggedObject) crlNames.getObjectAt(1)).getObject()).getOctets());
						
						writeLog("\tDelta CRL point 1: " + crl1);
						if (crl2 != null) writeLog("\tDelta CRL point 2: " + crl2);
					}

					// Called for the OCSP and caIssuers lines it writes to the log.
					getOcspUrlFromCertificate((X509Certificate)cert); 
					CertificateFactory cf = CertificateFactory.getInstance("X509", providerName);
					X509Certificate caCertif = null;
					try
					{
						// Each file in caPath is parsed as a certificate, and the first whose
						// subject DN equals the signer certificate's issuer DN is kept; if caPath
						// is not a directory, the built-in roots are used.
						if (caDir.isDirectory())
						{
							File[] files = caDir.listFiles();
							for(int i=0;i<files.length;i++)
							{
								// a file that is no certificate is passed over
								try (FileInputStream caIn = new FileInputStream(files[i]))
								{
									if ((caCertif = (X509Certificate)cf.generateCertificate(caIn)) != null)
									{
										if (((X509Certificate) cert).getIssuerDN().equals(caCertif.getSubjectDN()))
										{
											break;
										}
									}
								} catch (Exception ex)
								{
								}
								// Reached for files that fail to parse or do not match, so
								// caCertif stays null unless the loop broke on a match; without
								// this reset the last parsed certificate would be taken as the
								// issuer.
								caCertif = null;
							}
						}
					} catch (Exception ex)
					{
						ex.printStackTrace();
					}
					if (caCertif == null)
					{
						// No matching issuer in the CA directory: fall back to the built-in GOST and RSA root certificates
						caCert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(Base64.decode("MIIEdjCCBCCgAwIBAgIUAgrMh1rIpXCyj9FOMkrwVNPcDJwwDQYJKoMOAwoBAQECBQAwgaMxRjBEBgNVBAMMPdCd0JXQk9CG0JfQk9CGINCa0KPTmNCb0JDQndCU0KvQoNCj0KjQqyDQntCg0KLQkNCb0KvSmiAoR09TVCkxTDBKBgNVBAoMQ9Cg0JzQmiDCq9Cc0JXQnNCb0JXQmtCV0KLQotCG0Jog0KLQldCl0J3QmNCa0JDQm9Cr0pog0prQq9CX0JzQldCiwrsxCzAJBgNVBAYTAktaMB4XDTE1MDcyNzA0NDEwMFoXDTIwMDcyNzA0NDEwMFowgc8xCzAJBgNVBAYTAktaMRUwEwYDVQQHDAzQkNCh0KLQkNCd0JAxFTATBgNVBAgMDNCQ0KHQotCQ0J3QkDFMMEoGA1UECgxD0KDQnNCaIMKr0JzQldCc0JvQldCa0JXQotCi0IbQmiDQotCV0KXQndCY0JrQkNCb0KvSmiDSmtCr0JfQnNCV0KLCuzFEMEIGA1UEAww70rDQm9Ci0KLQq9KaINCa0KPTmNCb0JDQndCU0KvQoNCj0KjQqyDQntCg0KLQkNCb0KvSmiAoR09TVCkwbDAlBgkqgw4DCgEBAQEwGAYKKoMOAwoBAQEBAQYKKoMOAwoBAwEBAANDAARAc8IS2v7tRGCm2Y0Zxv+4Lj4hKKadUXA9D2T4gpEWwWRZC8Rn9mic8szK5azc4AVDMY37od1VslUKpArwOc53g6OCAewwggHoMA8GA1UdEwEB/wQFMAMBAf8wDQYDVR0OBAYEBFW1tK4wgeMGA1UdIwSB2zCB2IAUVh56dtdgGQ5u+KCWcVB2VSQTry6hgamkgaYwgaMxRjBEBgNVBAMMPdCd0JXQk9CG0JfQk9CGINCa0KPTmNCb0JDQndCU0KvQoNCj0KjQqyDQntCg0KLQkNCb0KvSmiAoR09TVCkxTDBKBgNVBAoMQ9Cg0JzQmiDCq9Cc0JXQnNCb0JXQmtCV0KLQotCG0Jog0KLQldCl0J3QmNCa0JDQm9Cr0pog0prQq9CX0JzQldCiwrsxCzAJBgNVBAYTAktaghRWHnp212AZDm74oJZxUHZVJBOvLjAOBgNVHQ8BAf8EBAMCAQYwQQYIKwYBBQUHAQEENTAzMDEGCCsGAQUFBzAChiVodHRwOi8vcm9vdC5nb3Yua3ovY2VydC9yb290X2dvc3QuY2VyMDkGA1UdIAQyMDAwLgYHKoMOAwMBATAjMCEGCCsGAQUFBwIBFhVodHRwOi8vcGtpLmdvdi5rei9jcHMwUgYDVR0fBEswSTBHoEWgQ4YfaHR0cDovL2NybC5yb290Lmdvdi5rei9nb3N0LmNybIYgaHR0cDovL2NybDEucm9vdC5nb3Yua3ovZ29zdC5jcmwwDQYJKoMOAwoBAQECBQADQQArCUaL9FhTeWTQW73FLYWLyZF01bGPpOFLfz9//s7lOtCOvMQMo8vYtYRLObxDkqut66HZVA0BbQsWOXncDRDq")));
						caCertRSA = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(Base64.decode("MIIH6jCCBdKgAwIBAgIUEm8zsiH96zbSW+cbYFzULSpl73AwDQYJKoZIhvcNAQELBQAwgaIxRTBDBgNVBAMMPNCd0JXQk9CG0JfQk9CGINCa0KPTmNCb0JDQndCU0KvQoNCj0KjQqyDQntCg0KLQkNCb0KvSmiAoUlNBKTFMMEoGA1UECgxD0KDQnNCaIMKr0JzQldCc0JvQldCa0JXQotCi0IbQmiDQotCV0KXQndCY0JrQkNCb0KvSmiDSmtCr0JfQnNCV0KLCuzELMAkGA1UEBhMCS1owHhcNMTUwNzI3MDQ0NzAwWhcNMjAwNzI3MDQ0NzAwWjCBzjELMAkGA1UEBhMCS1oxFTATBgNVBAcMDNCQ0KHQotCQ0J3QkDEVMBMGA1UECAwM0JDQodCi0JDQndCQMUwwSgYDVQQKDEPQoNCc0JogwqvQnNCV0JzQm9CV0JrQldCi0KLQhtCaINCi0JXQpdCd0JjQmtCQ0JvQq9KaINKa0KvQl9Cc0JXQosK7MUMwQQYDVQQDDDrSsNCb0KLQotCr0pog0JrQo9OY0JvQkNCd0JTQq9Cg0KPQqNCrINCe0KDQotCQ0JvQq9KaIChSU0EpMIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEA7XBx+As8wT6T09wwA8iaaKIWJnmjS0NT7Gs0YMwACvZxQY4gMZunxbLLwd8cYIdBRCJcxSQRUe/PYC8SxwDlTXn/1KvV0Q0th+r3YkpfId9bKHaUquNn/KG7Koo5X88QaV1bGU93pLXvWIG5rvXSR/Keg/Dzret99JjWHwLcyg8/YljRyOpxYIiuI0LR7ixXtQ62FX7PDUoEwpxBjzJez/U97ahZjHUh8pkN90PyY4Oj5PoMe/5+8/MKdEjk99xYmTFfRCOlT1MQbTkicV2AAool5TDjqNSQbNkQSC7h4EiDVwMt7XmILD6wgnXq6VrluDNHjOmDddvcAoXmDk09Df2Q7iOg+gWCWoSKuNn2Iy0vT2Rjpi74bnGbDDo/pVZ1QA63Dgx4pdSH5vc0DlzzrhPYwaXRZ6UrdixHEbOHGP4ejqxXtOhUsVdfj19UBPP3Gx0veH6qroOuIRrO1wEFUekfcziAEYwR5R1lkTyATZ7Acn+bJpDomnDSct/qUtmOGjNV2vJQLM04V35Nbf2jtk/Rrzy0LNjE4n129ZCjAMZCZMA0PkKoXkzCZcrPQ7tdG/hq9YnQCddqvAYxj3lTWlOD+XfEriaAPIkvjLbGRHeKhm4h5kDpNkRQjKPidI4edpP00bXm3JXtLWqr0ZFEdVPBjYIarMZM5aeJ9yStGKsCAwEAAaOCAegwggHkMA8GA1UdEwEB/wQFMAMBAf8wDQYDVR0OBAYEBFW1tOIwgeIGA1UdIwSB2jCB14AU1KUYae+LPxX96q29R+CUgWsGajuhgaikgaUwgaIxRTBDBgNVBAMMPNCd0JXQk9CG0JfQk9CGINCa0KPTmNCb0JDQndCU0KvQoNCj0KjQqyDQntCg0KLQkNCb0KvSmiAoUlNBKTFMMEoGA1UECgxD0KDQnNCaIMKr0JzQldCc0JvQldCa0JXQotCi0IbQmiDQotCV0KXQndCY0JrQkNCb0KvSmiDSmtCr0JfQnNCV0KLCuzELMAkGA1UEBhMCS1qCFFSlGGnviz8V/eqtvUfglIFrBmo7MA4GA1UdDwEB/wQEAwIBBjBABggrBgEFBQcBAQQ0MDIwMAYIKwYBBQUHMAKGJGh0dHA6Ly9yb290Lmdvdi5rei9jZXJ0L3Jvb3RfcnNhLmNlcjA5BgNVHSAEMjAwMC4GByqDDgMDAQEwIzAhBggrBgEFBQcCARYVaHR0cDovL3BraS5nb3Yua3ovY3BzMFAGA1UdHwRJMEcwRaBDoEGGHmh0dHA6Ly9jcmwucm9vdC5nb3Yua3ovcnNhLmNybIYfaHR0cDovL2NybDEucm9vdC5nb3Yua3ovcnNhLmNybDANBgkqhkiG9w0BAQsFAAOCAgEAbY8BpIpc8YyITzr6ENU5ANDeBuVvzsSSrfSgkEDOofzDtcxsALlMNj7I5qtvP3fl8YBP8WyQ4QXW4PETVhMNKpFEYGBFmcxrkISk61uqBjcRkGOMK6VrXYlrxQn5ulKJVY6HKEX142hTeU/CPkkhaaGSpJgnIadu2em0WZJ/xvmUgtgP5Sxn3GN9wqmJBGJTv5apwohyryCUq9tjfCqCCmBls8rayDm1FXAM5Vax7mzVKl/3B4BOzDPNsfCvBLIAPtDXRLkticVnTq0zd5sXFu9MM+/qqEULGqhQ0/n9u2Oel1aC8WChur3BekFsPybTu42ggfZTsEdl9bfkWL2/TBvXQ3C8xP5tX3wjwTADdwVP0AiBkftG555VoAc6SzodcqUOOtEalElo/uoh2qfFK8Sno/2QWQN4mFdUN1esFupuBBP4ANF6PpUCRrbKyvCt7iIdYrgVRZ3FofSc9hnZaKccInkLxXRTro2BA+G61AbQJnrwCsLXrnsOclEsuMIxNQ39ESHo9GUla0SjlXG4cFbKoJRjjlVbSdMPEoRJodJ1M4NSLJUb5tRmfBHfn8kJ954s5rlP5S16KGPUJGxGmPmIqfLz+5xPPIyMUxCc5E/MQmA7i1uOLgArfyPOaB92WX7mvVyQVWICfLGydOYwqgsv5vJfX2W1Zmw5hECJ6gE=")));
						// verify throws on a mismatch, which the outer catch logs as an invalid
						// signature.
						if (caCert != null && caCertRSA != null)
						{
							// The signer's key type picks the root: an RSA public key is checked
							// against the RSA root, any other key against the GOST root.
							if (((X509Certificate)cert).getPublicKey() instanceof RSAPublicKey)
							{
								((X509Certificate)cert).verify(caCertRSA.getPublicKey());
							} else
							{
								((X509Certificate)cert).verify(caCert.getPublicKey());
							}
						}
					} else
					{
						((X509Certificate)cert).verify(caCertif.getPublicKey());
					}
					// signer.verify checks the certificate at the signing time that the signature names; without one, it must be valid now
					if (signer.getSignedAttributes() == null || signer.getSignedAttributes().get(CMSAttributes.signingTime) == null)
						((X509Certificate)cert).checkValidity();
					
					// Rewritten here once the certificate checks have passed without an exception.
					out = new FileOutputStream(fName_certificate);
					out.write(cert.getEncoded());
					out.close();
					
					writeLog("\tCertificate signature verified");
					// signer.verify checks the signature over the signed attributes and compares
					// their messageDigest with the digest of the content; the && keeps an earlier
					// false.
					overAllResult = overAllResult && signer.verify((X509Certificate) cert, providerName);
				}
				if (overAllResult)
				{
					writeLog("PKCS#7 signature verified");
					// Logs the signed messageDigest value; with several values the last one wins,
					// and hashFromPkcs stays null when signed attributes or the attribute are
					// absent.
					AttributeTable attributeTable = signer.getSignedAttributes();
					byte[] hashFromPkcs = null;

					if (attributeTable != null) {

							Attribute attribute = attributeTable.get(CMSAttributes.messageDigest);
							if (attribute!=null)
							{
								Enumeration e = attribute.getAttrValues().getObjects();
								while (e.hasMoreElements()){
									DERObject o = (DERObject)e.nextElement();
									// Each attribute value is re-encoded and parsed again to read
									// it as an OCTET STRING and get its raw bytes.
									ASN1InputStream aIn = new ASN1InputStream(o.getEncoded());
									ASN1OctetString hashValue = (ASN1OctetString)aIn.readObject();
									hashFromPkcs = hashValue.getOctets();

								}
							}
							
					}
					writeLog("Hash: " + Hex.encodeStr(hashFromPkcs));
				}
			}
		} catch (Exception ex)
		{
			writeLog("PKCS#7 signature not valid: " + ex.getMessage());
			ex.printStackTrace();

		}

	}
	
	/**
	 * Null until VerifySign falls back to the built-in roots; then they hold the GOST and RSA
	 * roots for the rest of the process.
	 */
	private static X509Certificate caCert = null; 
	private static X509Certificate caCertRSA = null;
	
	/**
	 * Loads a certificate through OCSPHelper, builds an OCSP request for it, POSTs the DER bytes
	 * to url, saves the raw response and passes it to OCSPHelper.getOCSPStatus. main runs one
	 * command per process, so caCert is still null whenever this runs from main.
	 */
	public static void RequestOCSP(String fName_cert, String url, String fName_out)
	{
		try
		{
			X509Certificate x509Certificate = OCSPHelper.loadCertFromFile(fName_cert);
			
			writeLog("Certificate: ");
			writeLog("\tSubject: " + x509Certificate.getSubjectDN().toString());
			writeLog("\tIssuer: " + x509Certificate.getIssuerDN().toString());
			// the built-in root is loaded by VerifySign's fallback only; the request itself needs no issuer certificate
			if (caCert != null)
			{
				x509Certificate.verify(caCert.getPublicKey());
				writeLog("\tCertificate signature verified");
			}

			OCSPRequest ocspRequest = OCSPHelper.generateRequest(x509Certificate, "TestRequest");
			byte[] ocsp_req = ocspRequest.getDEREncoded();
			URL obj = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/ocsp-request");
			conn.setRequestProperty("Content-Length", String.valueOf(ocsp_req.length));
			// setDoOutput is needed to send a request body; Content-Length is set from the encoded
			// request's length.
			conn.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.write(ocsp_req);
			wr.flush();
			wr.close();
			
			// HttpURLConnection throws an IOException here for HTTP error statuses, so in that
			// case no response file is written.
			DataInputStream re = new DataInputStream(conn.getInputStream());

			// readAllBytes reads until the server closes the stream; it needs Java 9 or later.
			byte[] respdata = re.readAllBytes();
			
			FileOutputStream out = new FileOutputStream(fName_out);
			out.write(respdata);
			out.close();
			
			OCSPHelper.getOCSPStatus(respdata);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Sends the hash file's bytes unchanged to TSPUtil, which builds the time-stamp request and
	 * returns the response; the hash and the token's generation time are logged and the encoded
	 * response is saved.
	 */
	public static void RequestTSP(String fName_hash, String url, String fName_out)
	{
		try
		{
			FileInputStream in = new FileInputStream(fName_hash);
			byte[] hash = new byte[in.available()];
			in.read(hash);
			in.close();

			TimeStampResponse resp = TSPUtil.getTimeStampResponse(hash, url, kalkanProvider);

			writeLog("TimeStamp:");
			writeLog("\thash: " + Hex.encodeStr(hash));
			writeLog("\thash: " + resp.getTimeStampToken().getTimeStampInfo().getGenTime().toString());

			
			FileOutputStream out = new FileOutputStream(fName_out);
			out.write(resp.getEncoded());
            out.close();
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	// Logs the OCSP and caIssuers locations of the authority information access extension
	private static String getOcspUrlFromCertificate(X509Certificate cert) {
	    // Get the DER-encoded OCTET string
	    byte[] extensionValue = cert.getExtensionValue(X509Extensions.AuthorityInfoAccess.getId());
	    // A certificate without the authority information access extension gives a null value
	    // here, the parse below fails and the empty catch swallows it, so nothing is logged.
	    try {
			ASN1Sequence asn1Seq = (ASN1Sequence) X509ExtensionUtil.fromExtensionValue(extensionValue);
		      Enumeration objects = asn1Seq.getObjects();
		      
		      // Each entry is an AccessDescription: an access method OID followed by a GeneralName
		      // location.
		      while (objects.hasMoreElements()) {
		        ASN1Sequence obj = (ASN1Sequence) objects.nextElement();
		        DERObjectIdentifier oid = (DERObjectIdentifier) obj.getObjectAt(0);
		        DERTaggedObject location = (DERTaggedObject) obj.getObjectAt(1);
		        // Only URI names, tag 6 in GeneralName, are decoded; other location types are
		        // passed over.
		        if (location.getTagNo() == GeneralName.uniformResourceIdentifier) {
		          DEROctetString uri = (DEROctetString) location.getObject();
		          String uriText = new String(uri.getOctets()); 
		          if (oid.equals(X509ObjectIdentifiers.id_ad_ocsp)) {
		        	  writeLog("\tOCSP point: " + uriText);
		          }
		          if (oid.equals(X509ObjectIdentifiers.id_ad_caIssuers)) {
		        	  writeLog("\tcaIssuers: " + uriText);
		          }
		        }
		      }
			
		} catch (Exception ex)
		{
		}
	    
	    return null;
	  }
}
