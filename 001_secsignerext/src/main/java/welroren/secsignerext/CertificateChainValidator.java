package welroren.secsignerext;

import java.io.IOException;
import java.io.InvalidClassException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

/**
 * Builds a certificate chain upward from a signer through the CA store until it reaches a
 * self-signed root. Each step checks the key identifiers, the issuer, the CA basic constraints and
 * the validity period. Failures are reported through caller-supplied lists and the int return
 * codes described on validateChain, not through exceptions.
 */
public class CertificateChainValidator {
    /** information about trustworthy CA certificates */
    private CaCertificateStore caStore;

    /**
     * creation time of this validator
     */
    private long creationTime;

    /**
     * Creates a new certificate chain validator.
     *
     * @param caStore the trusted CA certificates used for the validation
     * @throws NullPointerException if <code>caStore</code> is <code>null</code>
     */
    public CertificateChainValidator(CaCertificateStore caStore) {
        this.creationTime = System.currentTimeMillis();

        if (null == caStore) throw new NullPointerException("Cannot create a certificate chain validator without caCertsAndInfo");
        this.caStore = caStore;
    }

    /**
     * Adds certificates to the CA certificate store.
     *
     * @param certificates the certificates to add.
     */
    public void addCertificates(X509Certificate[] certificates) {
        // Added certificates become candidates in every later findIssuerCandidates call, since all
        // lookups go to the same store.
        caStore.addCertificates(certificates);
    }

    /**
     * Collects the potential issuer certificates from the CA certificate store: by the issuer name and serial number of the
     * authority key identifier, by the issuer name together with the key identifier and by the issuer name alone.
     *
     * @param certName is the issuer name of the certificate
     * @param authkey is the authority key identifier of the certificate, may be <code>null</code>
     * @return the distinct certificates found, never <code>null</code>.
     */
    public X509Certificate[] findIssuerCandidates(DistinguishedName certName, AuthorityKeyIdentifier authkey) {
        // Without an authority key identifier all three stay null, so only the name-only search
        // below runs.
        byte [] keyIdentifier = null;
        DistinguishedName name = null;
        BigInteger serialNumber = null;

        if (null != authkey) {
            keyIdentifier = authkey.getKeyIdentifier();
            name = authkey.getIssuerName();
            serialNumber = authkey.getSerialNumber();
        }

        X509Certificate[] certsAndInfosByNameAndSN = null;
        // This search uses the issuer name and serial number from the authority key identifier and
        // runs only when the identifier carries an issuer name.
        if (null != name) {
            CertSelector search = new CertSelector(name, serialNumber.toByteArray());
            certsAndInfosByNameAndSN = caStore.find(search);
        }

        X509Certificate[] certsAndInfosByKeyIdentifier = null;
        // The key identifier search pairs the identifier with the certificate's own issuer name,
        // not the name from the authority key identifier.
        if (null != keyIdentifier) {
            CertSelector search2 = new CertSelector(certName, keyIdentifier);
            certsAndInfosByKeyIdentifier = caStore.find(search2);
        }

        // The name-only search always runs, so a certificate without an authority key identifier
        // still gets candidates by issuer name.
        CertSelector search3 = new CertSelector(certName, null);
        X509Certificate[] certsAndInfosByName = caStore.find(search3);

        // The set drops candidates found by more than one search. A HashSet has no defined
        // iteration order, so the order in which validateChain tries the candidates is not fixed.
        HashSet merged = new HashSet();
        if (null != certsAndInfosByNameAndSN)
            merged.addAll(Arrays.asList(certsAndInfosByNameAndSN));
        if (null != certsAndInfosByKeyIdentifier)
            merged.addAll(Arrays.asList(certsAndInfosByKeyIdentifier));
        if (null != certsAndInfosByName) merged.addAll(Arrays.asList(certsAndInfosByName));

        // Returns an empty array, not null, when no search found anything; validateChain relies on
        // this for its length check.
        return (X509Certificate[]) merged.toArray(new X509Certificate[0]);
    }

    /**
     * Create the certificate chain of a certificate. Date and basic constraints fields of certificates are checked.
     *
     * @param signer    for which the certificate chain will be built.
     * @param testDate  if not <code>null</code>, the signer certificate has to have been valid at this date.
     * @param prevMsgs  messages generated during the build process will be added to this list.
     * @param prevInfos descriptions of the chain certificates will be added to this list.
     * @return 1 if the chain is valid, -1 if no root certificate was found, -2 if the root certificate belongs to a
     *         trustcenter that is not trusted, -3 if the validation failed otherwise.
     */
    public int validateChain(CertificateBase signer, Date testDate, Vector<String> prevMsgs, Vector<String> prevInfos, boolean ignoreMarkedInvalid, boolean ignoreRestrictedCert, boolean qualified, boolean secureSignatureDeviceRequired) {
        return this.validateChain(signer, testDate, prevMsgs, prevInfos, null, null, ignoreMarkedInvalid, ignoreRestrictedCert, qualified, secureSignatureDeviceRequired);
    }

    /**
     * Build the certificate chain of a signed object. Date and basic constraints fields of certificates are checked.
     *
     * @param signer    for which the certificate chain will be built.
     * @param testDate  if not <code>null</code>, the signer certificate has to have been valid at this date.
     * @param prevMsgs  messages generated during the build process will be added to this list.
     * @param prevInfos descriptions of the chain certificates will be added to this list.
     * @param prevCertsToCheck if not <code>null</code>, the chain certificates will be added to this list.
     * @param appEvents if not <code>null</code> this parameter will be used to return the application events that have been generated during the build process.
     * @return 1 if the chain is valid, -1 if no root certificate was found, -2 if the root certificate belongs to a
     *         trustcenter that is not trusted, -3 if the validation failed otherwise.
     */
    public int validateChain(CertificateBase signer, Date testDate, List<String> prevMsgs, Vector<String> prevInfos, Vector<CertificateBase> prevCertsToCheck, List<ValidationEvent> appEvents, boolean ignoreMarkedInvalid, boolean ignoreRestrictedCert, boolean qualified, boolean secureSignatureDeviceRequired) {
        return this.validateChain(signer, testDate, prevMsgs, prevInfos, prevCertsToCheck, appEvents, ignoreMarkedInvalid, ignoreRestrictedCert, qualified, null, secureSignatureDeviceRequired);
    }

    /**
     * Build the certificate chain of a signed object. Date and basic constraints fields of certificates are checked.
     *
     * @param signer    for which the certificate chain will be built.
     * @param testDate  if not <code>null</code>, the signer certificate has to have been valid at this date.
     * @param prevMsgs  messages generated during the build process will be added to this list.
     * @param prevInfos descriptions of the chain certificates will be added to this list.
     * @param prevCertsToCheck if not <code>null</code>, the chain certificates will be added to this list.
     * @param appEvents if not <code>null</code> this parameter will be used to return the application events that have been generated during the build process.
     * @param qualifiedOverride
     * 					if <code>true</code>, the check for a qualified certificate is skipped even if <code>qualifiedReq</code> is set.
     *
     * @return 1 if the chain is valid, -1 if no root certificate was found, -2 if the root certificate belongs to a
     *         trustcenter that is not trusted, -3 if the validation failed otherwise.
     */
    public int validateChain(CertificateBase signer, Date testDate, List<String> prevMsgs, Vector<String> prevInfos,
            Vector<CertificateBase> prevCertsToCheck, List<ValidationEvent> appEvents, boolean ignoreMarkedInvalid, boolean ignoreRestrictedCert,
            boolean qualifiedReq, Boolean qualifiedOverride, boolean secureSignatureDeviceRequired) {
    	// prepare
        String certInfoString = CertificateChainValidator.describeCertificate(signer, appEvents);

        ////////////////////////////////////////
        // check whether the active certificate has been valid for this date
        if (null != testDate) {
            // compute date range: revocation date if the certificate is revoked before its expiry date
            Date notBefore = signer.getNotBefore();
            // The effective end is the earlier of expiry and revocation. A certificate revoked
            // before it expires is only checked up to the revocation date.
            Date notAfter = getEffectiveEnd(signer);

            // Events 1, 2 and 3 carry the range and the tested date, in that order, before the
            // pass event 5 or the fail event 6000.
            if (null != appEvents) {
                appEvents.add(new ValidationEvent(1, notBefore));
                appEvents.add(new ValidationEvent(2, notAfter));
                appEvents.add(new ValidationEvent(3, testDate));
            }
            // Both bounds are inclusive because Date.after and Date.before are strict. A test date
            // equal to notBefore or to the effective end passes.
            if (testDate.after(notAfter) || testDate.before(notBefore) == true) {
                // prevMsgs and prevInfos are used here without a null check, so callers must pass
                // lists.
                prevMsgs.add(MessageCatalog.getMessage(90000100, new String[] { certInfoString, notBefore + "",
                        notAfter + "", testDate + ""}));
                prevInfos.add(signer.toString());
                if (prevCertsToCheck != null)
                    prevCertsToCheck.add(signer);
                if (null != appEvents) 
                	appEvents.add(new ValidationEvent(6000));
                // A signer that is invalid at the test date fails before any chain is built.
                return -3;
            } else {
                if (null != appEvents) appEvents.add(new ValidationEvent(5));
            }
        }

        // chainAnchor lets the chain succeed when no issuer is found or none matches after an
        // anchor was passed. scopeCaId decides between -2 and -1 when the chain cannot be
        // completed.
        CertificateBase chainAnchor = null;
        Long scopeCaId = null;

        boolean isFirstCheckedCert = true;
        CertificateBase currentCert = signer;
        // events of the last matching issuer check, reported while examining the next certificate
        Vector tailEvents = null;
        try {
            // The loop ends only through a return. Each round moves one step up to the issuer, and
            // round counts the CA certificates already passed below the next issuer.
            for (int round = 0;; round++) {
                // The signer was already described with events before the loop, so only the
                // issuers of later rounds add their description events here.
                certInfoString = CertificateChainValidator.describeCertificate(currentCert, isFirstCheckedCert ? null : appEvents);

                // Validity events held back from the previous round's issuer check are added after
                // this issuer's description, so they follow the certificate they concern.
                if (null != tailEvents) {
                    CollectionUtil.appendTo(tailEvents, appEvents);
                }

                ////////////////////////////////////////
                // check that the current certificate is not restricted and not invalid
                // (only the first certificate of the chain is checked)
                if (!ignoreMarkedInvalid && isFirstCheckedCert) {
                    // The four signer checks apply only to X509Certificate, and only in the first
                    // round; any other CertificateBase passes them.
                    if (currentCert instanceof X509Certificate) {
                        X509Certificate cert = (X509Certificate) currentCert;
                        if (!checkNotMarkedInvalid(cert, certInfoString, prevInfos, prevCertsToCheck, prevMsgs,
                                appEvents)) return -3;
                    }
                }
                if (!ignoreRestrictedCert && isFirstCheckedCert) {
                    if (currentCert instanceof X509Certificate) {
                        X509Certificate cert = (X509Certificate) currentCert;
                        if (!checkNotRestricted(cert, certInfoString, prevInfos, prevCertsToCheck, prevMsgs, appEvents)) return -3;
                    }
                }
                // The qualified check is skipped only when qualifiedOverride is Boolean.TRUE; null
                // or FALSE keep it in force.
                if (qualifiedReq && (null == qualifiedOverride || !qualifiedOverride.booleanValue()) && isFirstCheckedCert) {
                    if (currentCert instanceof X509Certificate) {
                        X509Certificate cert = (X509Certificate) currentCert;
                        if (!checkQualified(cert, certInfoString, prevInfos, prevCertsToCheck, prevMsgs, appEvents)) return -3;
                    }
                }
                if(secureSignatureDeviceRequired && isFirstCheckedCert) {
                	if(currentCert instanceof X509Certificate) {
                		X509Certificate cert = (X509Certificate) currentCert;
                		if(!checkSecureSignatureDevice(cert, certInfoString, prevInfos, prevCertsToCheck, prevMsgs, appEvents)) return -3;
                	}
                }
                ////////////////////////////////////////
                // test whether the certification path was extended because of a trust anchor
                if (currentCert instanceof X509Certificate) {
                    X509Certificate cert = (X509Certificate) currentCert;
                    // A trust anchor does not end the loop; the search goes on toward the root.
                    // The anchor is used only if no issuer is found or none matches; an untrusted
                    // root reached later still fails.
                    if (cert.isTrustAnchor()) {
                        DebugLog.debug("Certificate \"" + ((X509Certificate) currentCert).getSubject().getName() + "\", SN=0x"
                                + ((X509Certificate) currentCert).getSerialNumber().toString(16)
                                + " is a trust anchor. Certificate chain completed. Will continue to look for the root certificate.");
                        // Each later anchor overwrites this, so it ends up as the highest anchor
                        // seen.
                        chainAnchor = currentCert;
                    }
                    //////
                    // log the first trustcenter registered in SecPKI whose certificate is in this chain
                    if (null == scopeCaId) {
                        scopeCaId = cert.getTrustedCaId();
                        if (null != scopeCaId) {
                            DebugLog.debug("Certificate \"" + ((X509Certificate) currentCert).getSubject().getName() + "\", SN=0x"
                                    + ((X509Certificate) currentCert).getSerialNumber().toString(16) + " belongs to the trusted CA "
                                    + this.caStore.getTrustcenterName(scopeCaId.longValue()) + " in SecPKI.");
                        }
                    }
                }
                ////////////////////////////////////////
                // get data of the issuer from the current certificate
                DistinguishedName currentIssuer = currentCert.getIssuer();
                if (null != appEvents) appEvents.add(new ValidationEvent(7, currentIssuer.getName()));

                X509Extension[] allIssuerAuthIds = null;

                // Only X509 certificates are searched by authority key identifier; for other types
                // the candidates come from the issuer name alone.
                if (currentCert instanceof X509Certificate) {
                    allIssuerAuthIds = currentCert.getExtensions(new ExtensionOid(ExtensionOid.AUTHORITY_KEY_IDENTIFIER));
                }

                AuthorityKeyIdentifier issuerAuthId = null;
                if (null != allIssuerAuthIds) {
                    // More than one authority key identifier extension gives -3 rather than
                    // picking one of them.
                    if (allIssuerAuthIds.length != 1) {
                        prevMsgs.add(MessageCatalog.getMessage(90000101, "auth"));
                        prevInfos.add(currentCert.toString());
                        if (prevCertsToCheck != null)
                            prevCertsToCheck.add(currentCert);
                        if (null != appEvents) appEvents.add(new ValidationEvent(6001));
                        return -3;
                    } else {
                        issuerAuthId = (AuthorityKeyIdentifier) allIssuerAuthIds[0];
                    }
                }

                X509Certificate[] issuerCandidates = findIssuerCandidates(currentIssuer, issuerAuthId);

                // if no candidate was found, search again with the subject key identifier
                if (issuerCandidates.length < 1) {
                    byte[] subjectKeyId = null;

                    ////////////////////////////////////////
                    // if you cannot find a certificate by using the issuer data, check the subject key identifier
                    if (currentCert instanceof X509Certificate) {
                        X509Extension[] allSubjectKeyIDs = currentCert.getExtensions(new ExtensionOid(ExtensionOid.SUBJECT_KEY_IDENTIFIER));

                        if (null != allSubjectKeyIDs) {
                            if (allSubjectKeyIDs.length != 1) {
                                prevMsgs.add(MessageCatalog.getMessage(90000101, "subject"));
                                prevInfos.add(currentCert.toString());
                                if (prevCertsToCheck != null)
                                    prevCertsToCheck.add(currentCert);
                                if (null != appEvents) appEvents.add(new ValidationEvent(6002));
                                return -3;
                            } else {
                                DerOctetString subjectKeyIdExt = (DerOctetString) allSubjectKeyIDs[0];
                                subjectKeyId = subjectKeyIdExt.getOctets();
                            }
                        }
                    }

                    ////////////////////////////////////////
                    // Even if there is no authority key identifier and no subject key identifier now, try to find an issuer certificate.
                    issuerCandidates = caStore.find(new CertSelector(currentIssuer, subjectKeyId));
                    // issuerCandidates may be null

                    if (null == issuerCandidates) {
                        // The chain already passed a trust anchor, so the missing root is
                        // tolerated. The anchor becomes the last element if it is not listed yet.
                        if (null != chainAnchor) {
                            DebugLog
                                    .warn("No root certificate found, but the certificate chain had completed at a trust anchor before already.");
                            if (null != prevCertsToCheck && !prevCertsToCheck.contains(chainAnchor)) { // add trust anchor as last
                                // node in chain
                                if (null != prevInfos) {
                                    prevInfos.add(chainAnchor.toString());
                                }
                                prevCertsToCheck.add(chainAnchor);
                            }
                            if (null != appEvents) appEvents.add(new ValidationEvent(24));
                            return 1;
                        } else {
                            int returnValue;
                            // -2 when some certificate in the chain carried a trusted CA id; -1
                            // when none did.
                            if (null != scopeCaId) {
                                String trustcenterName = caStore.getTrustcenterName(scopeCaId.longValue());
                                if (null != prevMsgs) {
                                    prevMsgs.add(MessageCatalog.getMessage(61000017, new String[] {
                                            certInfoString, currentIssuer.getName(), trustcenterName}));
                                }
                                DebugLog
                                        .error("The certificate chain validation failed since the current organisation is not configured to trust the trustcenter "
                                                + trustcenterName + ".");
                                returnValue = -2;
                                if (null != appEvents) appEvents.add(new ValidationEvent(5012, trustcenterName));
                            } else {
                                if (null != prevMsgs) {
                                    prevMsgs.add(MessageCatalog.getMessage(61000001, new String[] {certInfoString, currentIssuer.getName()}));
                                }
                                returnValue = -1;
                                if (null != appEvents) appEvents.add(new ValidationEvent(6003));
                            }
                            if (null != prevInfos) prevInfos.add(currentCert.toString());
                            if (prevCertsToCheck != null) prevCertsToCheck.add(currentCert);

                            return returnValue;
                        }
                    }
                }

                ////////////////////////////////////////
                // find the first candidate that matches the current certificate

                X509Certificate issuer = null;
                // Receives the matching issuer's path length constraint, which is checked against
                // round at the end of this round.
                int issCertPathLength = 0;

                // results of the candidates that did not match
                Vector rejectedInfos = new Vector();
                Vector rejectedCertsToCheck = new Vector();
                Vector rejectedMsgs = new Vector();

                // Each candidate writes into its own temporary lists. Only the first matching
                // candidate's output reaches the caller's lists, and output from candidates
                // rejected before that match is dropped.
                for (X509Certificate potIssCertAndInfo : issuerCandidates) {
                    Vector tempInfos = new Vector();
                    Vector tempCertsToCheck = new Vector();
                    Vector tempMsgs = new Vector();
                    Vector tempAppEvents = new Vector();
                    Vector tempTailEvents = new Vector();
                    int[] potIssuerCertPathLength = new int[1];
                    DebugLog.debug("Checking potential issuer certificate " + potIssCertAndInfo.getDisplayName() + " with SN "
                            + potIssCertAndInfo.getSerialNumber());

                    // checkIssuer fills tempTailEvents only with events that belong after the
                    // issuer's description.
                    if (checkIssuer(currentCert, potIssCertAndInfo, certInfoString, potIssuerCertPathLength, tempInfos, tempCertsToCheck, tempMsgs,
                            tempAppEvents, tempTailEvents)) {
                        // found a matching certificate for this one
                        issuer = potIssCertAndInfo;
                        issCertPathLength = potIssuerCertPathLength[0];
            
                        // update main messages that have not been modified so far
                        CollectionUtil.appendTo(tempInfos, prevInfos);
                        CollectionUtil.appendTo(tempCertsToCheck, prevCertsToCheck);
                        CollectionUtil.appendTo(tempMsgs, prevMsgs);
                        CollectionUtil.appendTo(tempAppEvents, appEvents);
                        // These events are held back until the next round has described the
                        // issuer, or until the root is described below.
                        tailEvents = tempTailEvents;
                        break;
                    } else {
                        DebugLog.debug("Issuer cert \"" + potIssCertAndInfo.getSubject().getName() + "\", SN=0x"
                                + potIssCertAndInfo.getSerialNumber().toString(16) + " with matching name does not match. Trying next.");
                    }

                    // keep the results in case that no candidate matches
                    CollectionUtil.appendTo(tempInfos, rejectedInfos);
                    // Rejected output is passed on only when no candidate matches and no anchor
                    // was seen.
                    CollectionUtil.appendTo(tempCertsToCheck, rejectedCertsToCheck);
                    CollectionUtil.appendTo(tempMsgs, rejectedMsgs);
                }

                if (null == issuer) {
                    // With an anchor, the failed match is tolerated like a missing root, and the
                    // anchor ends the chain.
                    if (null != chainAnchor) {
                        DebugLog.warn("No matching root certificate found, but the certificate chain had completed at a trust anchor before already.");
                        if (null != prevInfos) prevInfos.add(chainAnchor.toString());
                        if (null != prevCertsToCheck) prevCertsToCheck.add(chainAnchor);
                        if (null != appEvents) appEvents.add(new ValidationEvent(24));
                        return 1;
                    } else {
                        // Without an anchor, the reasons every candidate was rejected go to the
                        // caller, and the result is -3.
                        CollectionUtil.appendTo(rejectedInfos, prevInfos);
                        CollectionUtil.appendTo(rejectedCertsToCheck, prevCertsToCheck);
                        CollectionUtil.appendTo(rejectedMsgs, prevMsgs);
                        if (null != appEvents) appEvents.add(new ValidationEvent(6003));
                        return -3;
                    }
                }
                            
                DebugLog
                        .debug("Issuer cert \"" + issuer.getSubject().getName() + "\", SN=0x" + issuer.getSerialNumber().toString(16) + " matches.");

                ////////////////////////////////////////
                // check termination condition, i.e. that the certification path has to be searched no further
                // if the certificate is a root certificate.
                if (currentCert.equals(issuer)) {
                    DebugLog.debug("Issuer cert \"" + issuer.getSubject().getName() + "\", SN=0x" + issuer.getSerialNumber().toString(16)
                            + " is a root certificate. Certificate chain completed.");
                    if (null != prevCertsToCheck) { 
                        // The root certificate is the last element in the chain.
                        int rootPos = prevCertsToCheck.indexOf(issuer);
                        if (0 <= rootPos) { // found the current root in the chain
                            // remove the root so that it can be added at the end
                            prevCertsToCheck.remove(rootPos);
                        } else {
                            if (null != prevInfos) prevInfos.add(issuer.toString());
                        }

                        // add the root certificate to the end of the chain
                        prevCertsToCheck.add(issuer);
                    }

                    // describe root certificate
                    CertificateChainValidator.describeCertificate(issuer, appEvents);

                    // pass on the pending events of the issuer check
                    CollectionUtil.appendTo(tailEvents, appEvents);
                    // An anchor seen lower in the chain does not rescue a root that is not itself
                    // a trust anchor.
                    if (issuer.isTrustAnchor()) {
                        if (null != appEvents) appEvents.add(new ValidationEvent(24));
                        return 1;
                    } else {
                        DebugLog.error("The certificate chain has been completed up to the root certificate \""
                                + issuer.getSubject().getName() + "\", SN=0x" + issuer.getSerialNumber().toString(16)
                                + " but it belongs to the trustcenter "
                                + (scopeCaId != null ? caStore.getTrustcenterName(scopeCaId.longValue()) : "<null>")
                                + ". The current organisation is not configured to trust that trustcenter.");
                        int returnValue;
                        if (null != scopeCaId) {
                            String trustcenterName = caStore.getTrustcenterName(scopeCaId.longValue());
                            if (null != prevMsgs) {
                                prevMsgs.add(MessageCatalog.getMessage(61000017, new String[] {
                                        certInfoString, currentIssuer.getName(), trustcenterName}));
                            }
                            DebugLog
                                    .error("The certificate chain validation failed since the current organisation is not configured to trust the trustcenter "
                                            + trustcenterName + ".");
                            returnValue = -2;
                            if (null != appEvents) appEvents.add(new ValidationEvent(5012, trustcenterName));
                        } else {
                            if (null != prevMsgs) {
                                prevMsgs.add(MessageCatalog.getMessage(61000001, new String[] {certInfoString, currentIssuer.getName()}));
                            }
                            returnValue = -1;
                            if (null != appEvents) appEvents.add(new ValidationEvent(6003));
                        }
                        return returnValue;
                    }
                }
                ////////////////////////////////////////
                // continue with the issuer in the next round

                currentCert = issuer;

                // The issuer's path length limits the number of CA certificates below it. With
                // pathLen 0 an issuer may sign the signer directly (round 0) but fails in round 1.
                // A root returns above, so its own path length is never checked here.
                if (round > issCertPathLength) {
                    String error = MessageCatalog.getMessage(90000104, "10");
                    if (null != prevMsgs) prevMsgs.add(error);
                    if (null != appEvents) appEvents.add(new ValidationEvent(6006));
                    return -3;
                }

                // From here on the signer-only checks are skipped.
                isFirstCheckedCert = false;
            }
        } catch (Exception e) {
            // Any exception in the loop, for example an IOException from an extension, becomes -3,
            // and the certificate being examined is named in the message.
            if (null == testDate) DebugLog.error("testDate is null");
            DebugLog.exception(e);
            String eMsg = MessageCatalog.getMessage(90000105) + ": " + currentCert + " " + e;
            prevMsgs.add(eMsg);
            DebugLog.error(eMsg);
            if (null != appEvents) appEvents.add(new ValidationEvent(6007));
            return -3;
        }
    }

    /**
     * Check whether the potential issuer certificate matches the certificate for which a chain is searched: key
     * identifiers, issuer, basic constraints and the validity of the issuer at the generation date of the certificate.
     *
     * @param potentialIssuerCertAndInfo potential signer certificate (usually the next one in chain).
     * @param searchedSubject            description of the <code>certToCheck</code>
     * @return <code>true</code> if the potential issuer certificate matches the certificate of which the issuer is checked.
     * @throws IOException        if an extension of a certificate cannot be processed.
     */
    private final boolean checkIssuer(CertificateBase certToCheck, X509Certificate potentialIssuerCertAndInfo, String searchedSubject,
            int[] potIssuerCertPathLength, Vector<String> chainInfos, Vector<CertificateBase> validationCertificates, Vector<String> messages,
            Vector<ValidationEvent> events, Vector<ValidationEvent> pendingEvents) throws IOException, ValidationException, ParseException {
        ///////////////////////////////////////
        // 1.) check key IDs and issuer name of the certificates
        if (certToCheck instanceof X509Certificate) {
            // Key identifiers are compared first, so a candidate with a mismatching identifier is
            // rejected before isIssuedBy is called.
            if (!checkAuthorityKeyMatch((X509Certificate) certToCheck, potentialIssuerCertAndInfo, searchedSubject, chainInfos, validationCertificates,
                    messages, events)) return false;
        }

        if (!certToCheck.isIssuedBy(potentialIssuerCertAndInfo)) {
            messages.add(MessageCatalog.getMessage(90000108, new String[] {searchedSubject,
                    potentialIssuerCertAndInfo.getSubject().getName()}));
            chainInfos.add(certToCheck.toString());
            if (validationCertificates != null) validationCertificates.add(certToCheck);
            if (null != events) events.add(new ValidationEvent(6011));
            return false;
        }

        // Equality marks the root round. It selects the message and event code (27 instead of 20)
        // and suppresses the pending range events.
        boolean selfSigned = (certToCheck.equals(potentialIssuerCertAndInfo));

        // msg is reported only after the validity check below passes.
        String msg = selfSigned ? MessageCatalog.getMessage(61000003, searchedSubject) : MessageCatalog.getMessage(
                61000002, new String[] {searchedSubject, potentialIssuerCertAndInfo.getSubject().getName()});
        int evtCode = selfSigned ? 27 : 20;
        if (null != events) events.add(new ValidationEvent(evtCode));

        ///////////////////////////////////////
        // 2.) check basic constraints: certificate must be CA

        int pathLen;
        try {
            // The path length is handed back before the validity check, so a candidate that fails
            // later has still written it; it is used only for a match.
            pathLen = potentialIssuerCertAndInfo.getPathLengthConstraint();
            if (potIssuerCertPathLength != null && potIssuerCertPathLength.length > 0) potIssuerCertPathLength[0] = pathLen;
        } catch (InvalidClassException e) {
            messages.add(e.getMessage());
            chainInfos.add(certToCheck.toString());
            if (validationCertificates != null) validationCertificates.add(certToCheck);
            if (null != events) events.add(new ValidationEvent(6009));
            return false;
        }
        // a negative path length marks a certificate that is not a CA
        if (pathLen < 0) {
            messages.add(MessageCatalog.getMessage(90000107, "" + potentialIssuerCertAndInfo.getSubject()));
            chainInfos.add(certToCheck.toString());
            if (validationCertificates != null) validationCertificates.add(certToCheck);
            if (null != events) events.add(new ValidationEvent(6010));
            DebugLog.error("CA certificate of " + potentialIssuerCertAndInfo.getSubject().getName()
                    + " does not have the correct basic constraints or KeyUsage for a CA.");
            return false;
        }

        ///////////////////////////////////////
        // 3.): check certificate validity
        Date checkDate = null;
        Date notBefore = null;
        Date notAfter = null;

        ////////////////////////////////////////
        // check whether the potential issuer certificate has been valid at the generation date of the checked certificate

        try {
            // The candidate must have been valid when certToCheck was generated, not at the test
            // date. A candidate revoked after that generation date still matches.
            checkDate = getGenerationDate(certToCheck);
        } catch (ParseException e) {
            messages.add(e.getMessage());
            chainInfos.add(certToCheck.toString());
            if (validationCertificates != null) validationCertificates.add(certToCheck);
            return false;
        }

        if (null != events) events.add(new ValidationEvent(14));
        notBefore = potentialIssuerCertAndInfo.getNotBefore();
        // A revocation before expiry shortens the range, as for the signer.
        notAfter = CertificateChainValidator.getEffectiveEnd(potentialIssuerCertAndInfo);

        // Range events go to the pending list for non-root steps only; validateChain reports them
        // after describing the issuer.
        if (!selfSigned && null != pendingEvents) {
            pendingEvents.add(new ValidationEvent(1, notBefore));
            pendingEvents.add(new ValidationEvent(2, notAfter));
            pendingEvents.add(new ValidationEvent(3, checkDate));
        }
        // Both bounds are inclusive, as for the signer.
        if (checkDate.after(notAfter) || checkDate.before(notBefore) == true) {
            messages.add(MessageCatalog.getMessage(90000100, new String[] {
                    (MessageCatalog.getMessage(61000005) + "'" + potentialIssuerCertAndInfo.getSubject().getName()
                            + "'"), notBefore + "", notAfter + "", checkDate + ""}));
            chainInfos.add(certToCheck.toString());
            if (validationCertificates != null) validationCertificates.add(certToCheck);
            // This failure event goes to the pending list even for a self-signed candidate;
            // validateChain discards the pending events of candidates that fail.
            if (null != pendingEvents) pendingEvents.add(new ValidationEvent(6000));
            return false;
        } else {
            if (!selfSigned && null != pendingEvents) pendingEvents.add(new ValidationEvent(5));
            messages.add(msg);
            DebugLog.debug(msg);
        }

        // On success certToCheck joins the chain lists, not the issuer. The issuer is added in its
        // own round, or as the root by validateChain.
        chainInfos.add(certToCheck.toString());
        if (validationCertificates != null) validationCertificates.add(certToCheck);

        return true;
    }

    /**
     * Date of the generation of a certificate. This is taken from the certificate generation date extension if present,
     * otherwise it is the start of the validity period.
     *
     * @param certificate for which the generation date will be determined
     * @return the generation date of the certificate.
     * @throws ParseException if the certificate contains several generation date extensions.
     */
    private static Date getGenerationDate(CertificateBase certificate) throws ParseException {
        Date checkDate;
        // A generation date extension overrides notBefore. More than one gives a ParseException at
        // offset 0; if the extension is absent, notBefore is used.
        X509Extension[] ext = certificate.getExtensions(new ExtensionOid(ExtensionOid.CERT_GENERATION_DATE));

        if (null != ext) {
            if (ext.length != 1) {
                throw new ParseException("Cert contains several dates of cert generation.", 0);
            }
            ExtensionDate dateExt = (ExtensionDate) ext[0];
            checkDate = dateExt.getDate();
        } else {
            checkDate = certificate.getNotBefore();
        }
        return checkDate;
    }

    /**
     * Compute the date until which the certificate validation should test validity. This is the expiry date of the
     * certificate or the revocation date, if the certificate has been revoked before.
     *
     * @param certificate for which the effective upper time range bound is computed.
     * @return the date until which the certificate had been valid, either because it had been revoked (i.e. the revocation
     *         date is before the expiry date) or because it had expired.
     */
    private static Date getEffectiveEnd(CertificateBase certificate) {
        // A revocation date after expiry leaves the expiry date in place, and the reason code is
        // only logged.
        Date notAfter = certificate.getNotAfter();
        Date revDate = certificate.getRevocationDate();
        if (revDate != null) {
            Integer revCodeI = certificate.getRevocationReason();
            DebugLog
                    .debug("The certificate was revoked at " + revDate
                            + " with reason code "
                            + revCodeI
                            + ". The signatures of the checked certificates until the revocation are trustworthy.");
            // before is strict, so a revocation date equal to notAfter keeps notAfter, which is
            // the same instant.
            if (revDate.before(notAfter)) {
                notAfter = revDate;
            }
        }
        return notAfter;
    }

    /**
     * Compute a short description of a given certificate, containing its kind, its subject name and its serial number in
     * hexadecimal form.
     *
     * @param certToDescribe to be described.
     * @param events         if not <code>null</code>, events describing the certificate will be added to this list.
     */
    private static String describeCertificate(CertificateBase certToDescribe, List<ValidationEvent> events) {
        String sufffix = "";
        String prefix = null;

        // An X509 certificate gets the end-entity prefix by default; the CA prefix replaces it
        // only when a path length can be read and is not negative.
        if (certToDescribe instanceof X509Certificate) {
            X509Certificate cert = (X509Certificate) certToDescribe;

            String name = cert.getSubject().getName();
            sufffix = " " + MessageCatalog.getMessage(90000109) + " '" + name + "'";
            prefix = MessageCatalog.getMessage(61000004);
            if (null != events) events.add(new ValidationEvent(1000, name));
            // If the path length cannot be read, the certificate keeps the end-entity prefix and
            // the exception is only logged.
            try {
                // a non-negative path length marks a CA certificate
                int pathLimit = cert.getPathLengthConstraint();
                if (0 <= pathLimit) // this is not an end user's certificate
						prefix = MessageCatalog.getMessage(61000005);
            } catch (InvalidClassException e) {
                DebugLog.exception(e);
            }
        } else if (certToDescribe instanceof SignedObject) {
            prefix = MessageCatalog.getMessage(61000006);
            if (null != events) events.add(new ValidationEvent(5003, ((SignedObject) certToDescribe).getDescription()));
        }
        // The serial number is printed as lowercase hex, for example 255 gives "SN=0xff". A type
        // other than X509Certificate or SignedObject leaves prefix null, which concatenation
        // prints as "null".
        String info = prefix + sufffix + ", SN=" + "0x" + certToDescribe.getSerialNumber().toString(16);

        // Event order is 1000 or 5003 first, then 12 with the prefix and 13 with the hex serial
        // number.
        if (null != events) {
            events.add(new ValidationEvent(12, prefix));
            events.add(new ValidationEvent(13, certToDescribe.getSerialNumber().toString(16)));
        }
        return info;
    }

    /**
     * Check whether the signer certificate's authority key identifier matches the potential issuer certificate, either by
     * issuer name and serial number or by the key identifier of the issuer's subject key identifier extension.
     *
     * @param signerCertAndInfo issuer of this certificate is matched.
     * @param potIssCertAndInfo potential issuer certificate for the signer.
     * @param signerInfo        <code>String</code> preferable with name and serial number of the signer certificate for the messages.
     * @param out               the description of the signer certificate will be added to this list if it does not match.
     * @return <code>true</code> if the potential issuer certificate could be the issuer of the signer certificate;
     *         <code>false</code> otherwise.
     * @throws IOException         if an extension of a certificate cannot be processed.
     */
    private final boolean checkAuthorityKeyMatch(X509Certificate signerCertAndInfo, X509Certificate potIssCertAndInfo, String signerInfo, Vector<String> out,
            Vector<CertificateBase> certsToCheck, Vector<String> messages, Vector<ValidationEvent> events) throws IOException {
        ////////////////////////////////////////
        // check key identifiers of the potential issuer certificate and extracted from the signer certificate

        X509Extension[] allAuthKeysAndInfos = signerCertAndInfo.getExtensions(new ExtensionOid(ExtensionOid.AUTHORITY_KEY_IDENTIFIER));

        // check for name or serial number
        if (null != allAuthKeysAndInfos) {
            // A certificate without an authority key identifier is never rejected here, and the
            // method returns true.
            if (allAuthKeysAndInfos.length != 1) {
                messages.add(MessageCatalog.getMessage(90000101, "auth"));
                out.add(signerCertAndInfo.toString());
                if (certsToCheck != null) certsToCheck.add(signerCertAndInfo);
                if (null != events) events.add(new ValidationEvent(6001));
                return false;
            }

            AuthorityKeyIdentifier authKeyId = (AuthorityKeyIdentifier) allAuthKeysAndInfos[0];

            // When both issuer name and serial number are present, the key identifier is not
            // compared at all.
            if (null != authKeyId.getIssuerName() && null != authKeyId.getSerialNumber()) {
                // If the signer certificate's authority key identifier provides the name and serial number of a
                // potential issuer certificate, this issuer certificate has to have the same issuer name
                // and serial number.
                if (!authKeyId.getIssuerName().equals(potIssCertAndInfo.getIssuer()) || !potIssCertAndInfo.getSerialNumber().equals(authKeyId.getSerialNumber())) {
                    messages.add(MessageCatalog.getMessage(90000110, new String[] {signerInfo,
                            potIssCertAndInfo.getSubject().getName()}));
                    out.add(signerCertAndInfo.toString());
                    if (certsToCheck != null) certsToCheck.add(signerCertAndInfo);

                    if (null != events) events.add(new ValidationEvent(6008));
                    return false;
                }
            } else {
                // If the signer certificate's authority key identifier provides a key identifier, a subject key identifier
                // of the potential issuer certificate has to have the same key identifier.
                byte[] keyId1 = authKeyId.getKeyIdentifier();
                // The key identifier is compared only when the candidate has exactly one subject
                // key identifier with non-null octets. A candidate without one passes this step.
                if (null != keyId1) {
                    X509Extension[] allSubKeysAndInfos = potIssCertAndInfo.getExtensions(new ExtensionOid(ExtensionOid.SUBJECT_KEY_IDENTIFIER));
                    if (null != allSubKeysAndInfos) {
                        if (allSubKeysAndInfos.length != 1) {
                            messages.add(MessageCatalog.getMessage(90000101, "subject"));
                            out.add(signerCertAndInfo.toString());
                            if (certsToCheck != null) certsToCheck.add(signerCertAndInfo);
                            if (null != events) events.add(new ValidationEvent(6002));
                            return false;
                        } else {
                            DerOctetString subKeyIdAndInfo = (DerOctetString) allSubKeysAndInfos[0];
                            if (null != subKeyIdAndInfo.getOctets() && !CollectionUtil.bytesEqual(keyId1, subKeyIdAndInfo.getOctets())) {
                                messages.add(MessageCatalog.getMessage(90000110, new String[] {signerInfo,
                                        potIssCertAndInfo.getSubject().getName()}));
                                out.add(signerCertAndInfo.toString());
                                if (certsToCheck != null) certsToCheck.add(signerCertAndInfo);
                                if (null != events) events.add(new ValidationEvent(6008));
                                return false;
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Check whether certificate is marked invalid.
     *
     * @param signerCertAndInfo            will be checked.
     * @param signerInfo        <code>String</code> preferable with name and serial number of the signer certificate for debugging output.
     * @return <code>true</code> if the certificate is not marked invalid.
     */
    private final boolean checkNotMarkedInvalid(X509Certificate signerCertAndInfo, String signerInfo, Vector<String> infos, Vector<CertificateBase> certsToCheck,
            List<String> out, List<ValidationEvent> events) {
        // On failure the certificate is added to infos and certsToCheck so the caller can show
        // which one failed; infos and out must not be null.
        if (signerCertAndInfo.isMarkedInvalid()) {
            out.add(MessageCatalog.getMessage(90000111, signerInfo));
            infos.add(signerCertAndInfo.toString());
            if (certsToCheck != null) certsToCheck.add(signerCertAndInfo);

            if (null != events) events.add(new ValidationEvent(5000));
            return false;
        }
        return true;
    }

    /**
     * Check whether certificate is marked restricted for its use.
     *
     * @param signerCertAndInfo will be checked.
     * @param signerInfo        <code>String</code> preferable with name and serial number of the signer certificate for debugging output.
     * @return <code>true</code> if the certificate is not restricted.
     */
    private final boolean checkNotRestricted(X509Certificate signerCertAndInfo, String signerInfo, Vector<String> infos, Vector<CertificateBase> certsToCheck,
            List<String> out, List<ValidationEvent> events) {
        // Any non-null restrictions object counts as restricted, whatever it contains.
        if (null != signerCertAndInfo.getRestrictions()) {
            out.add(MessageCatalog.getMessage(90000113, signerInfo));
            infos.add(signerCertAndInfo.toString());
            if (certsToCheck != null) certsToCheck.add(signerCertAndInfo);

            if (null != events) events.add(new ValidationEvent(5001));
            return false;
        }
        return true;
    }

    /**
     * Check whether certificate is qualified.
     *
     * @param signerCertAndInfo will be checked.
     * @param signerInfo        <code>String</code> preferable with name and serial number of the signer certificate for debugging output.
     * @return <code>true</code> if the given certificate is qualified.
     */
    private static boolean checkQualified(X509Certificate signerCertAndInfo, String signerInfo, Vector<String> infos, Vector<CertificateBase> certsToCheck,
            List<String> out, List<ValidationEvent> events) {
        // Unlike the two checks above, this one logs the signer description but leaves it out of
        // the message.
        if (!signerCertAndInfo.isQualified()) {
            DebugLog.debug("Certificate is not qualified: " + signerInfo);
            out.add(MessageCatalog.getMessage(10020104));
            infos.add(signerCertAndInfo.toString());
            if (certsToCheck != null) certsToCheck.add(signerCertAndInfo);

            if (null != events) events.add(new ValidationEvent(1010));
            return false;
        }
        return true;
    }
    
    /**
     * Check whether private key of the given certificate sits on a secure signature device
     * 
     * @param signerCertAndInfo will be checked.
     * @param signerInfo <code>String</code> which contains identifier for signature certificate
     * @return <code>true</code> if the private key of the given certificate sits on a secure signature device
     */
    private static boolean checkSecureSignatureDevice(X509Certificate signerCertAndInfo, String signerInfo, Vector<String> infos, Vector<CertificateBase> certsToCheck,
            List<String> out, List<ValidationEvent> events) {
        if (!signerCertAndInfo.isOnSecureSignatureDevice()) {
            DebugLog.debug("The private key of the signature certificate is not on a qualified signature creation device: " + signerInfo);
            out.add(MessageCatalog.getMessage(10020110));
            infos.add(signerCertAndInfo.toString());
            if (certsToCheck != null) 
            	certsToCheck.add(signerCertAndInfo);

            if (null != events) 
            	events.add(new ValidationEvent(1040));
            return false;
        }
        return true;
    }

}
