/*
 * Shows the verification result of a signed document in a Swing panel laid out with absolute
 * coordinates: signer, signing time, certificate validity, trust level, document and signature
 * names, plus buttons for dialogs, reports and signing. initialize builds and positions the
 * components once, choosing a compact layout when the model holds fewer than two documents and
 * otherwise adding a pager and an overview row. refresh or the pager buttons lead to showEntry,
 * which selects a document and signer in the model and then calls updateContent; that method reads
 * the model, fills the labels and runs verifySignature. The hidden flag, set while the overview
 * (index -1) is shown, and signerCertificate are shared across these calls, and background threads
 * finish verification or start certificate checks.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import welroren.secsignerext.DistinguishedName;
import welroren.secsignerext.MessageCatalog;
import welroren.secsignerext.X509Certificate;

/**
 * Uses the host, model, fonts, colours and dialog helpers of DialogPanel. The layout is built in
 * initialize, which must run before refresh, updateContent or any button handler, because those
 * rely on the controller, settings and buttons it creates.
 */
public class SignatureDetailsPanel extends DialogPanel
{
	/**
	 * Both are taken from the host in initialize and stay null until then.
	 */
	private AppController controller;
	private AppSettings settings;

	/**
	 * True when the model has fewer than two documents. In that case the pager, overview caption
	 * and back button are never added, and refresh uses the compact update.
	 */
	private boolean         compactLayout = true;

	/**
	 * Signer certificate of the current entry. updateContent sets it from the parsed raw
	 * signature, the signature container or the single external certificate. saveSignature, the
	 * certificate lookup and CertificateCheckThread read it.
	 */
	private X509Certificate    signerCertificate;

	/** The integer result of a uniform verification of ALL records (or -1) */
	private int uniformResult = -1; 
	
	/**
	 * hidden is true while the overview row replaces the details. noSignature marks verification
	 * of an external certificate without a signature. savedAll records that the save button was
	 * re-skinned to save everything, so the next press finishes. autoReportSaved limits automatic
	 * report saving to once per panel. The two button flags and hasCertDetails are read from
	 * settings in initialize and gate visibility in setDetailsVisible.
	 */
	private boolean         hidden, 
						    noSignature,
						    hasCertDetails = true,  // preload with true
						    showDocumentButton = true,
						    showOcspButton = true,
						    savedAll,
						    autoReportSaved;

	private HeaderLabel statusHeader = new HeaderLabel(),
						ocspStatusHeader = new HeaderLabel(),
						timestampHeader = new HeaderLabel();

	private IconLabel  verifyIcon = new IconLabel(),
			    statusIcon = new IconLabel(), 
			    ocspIcon = new IconLabel(),
			    timestampIcon = new IconLabel();
	
	/**
	 * The four pager buttons are created here; the other buttons are created in initialize through
	 * UiFactory.
	 */
	private ImageButton documentButton,
	                    backToListButton,
						signatureButton,
						certDetailsButton,
						ocspButton,
						saveButton,
						signButton,
						previousButton = new ImageButton(), 
					    nextButton = new ImageButton(),
						firstButton = new ImageButton(), 
						lastButton = new ImageButton();


	private JLabel 		statusLabel = new JLabel(),
						signerNameLabel = new JLabel(), 
						signerNameSuffixLabel = new JLabel(), 
						signingTimeCaption = new JLabel(),
						signingTimeLabel = new JLabel(),
						signerListCaption = new JLabel(), 
			            validityLabel = new JLabel(), 
			            validityCaption = new JLabel(),
						issuerLabel = new JLabel(),
						issuerCaption = new JLabel(),
						warningLabel = new JLabel(), 
						documentNameLabel = new JLabel(),
						signatureNameLabel = new JLabel(),
						extraInfoLabel = new JLabel();
	
	private JLabel		pageCaption = new JLabel(), 
						ofCaption = new JLabel(),
						pageCountLabel = new JLabel(), 
						noSelectionCaption = new JLabel(getString(60002006) + ":"), 
						noSelectionLabel = new JLabel();


	private JLabel signedByLabel = new JLabel(); 

	
	private ImageButton detailsButton,
				reportButton,
				saveReportButton,
				showReportButton;

	/**
	 * Holds the 1-based entry number. Pressing Enter in it goes through gotoPageFromField.
	 */
	private JTextField pageField = new JTextField();


	private JScrollPane         signerListScroll = new JScrollPane();
	private JList<String>       signerList = new JList<String>();
	private JPanel              pagerPanel = new JPanel();

 
	@Override
	public void initialize() 	
	{
		super.initialize();
		
		controller = getHost().getController();
		settings = controller.getSettings();
		
		// With no layout manager, every component needs explicit bounds. That is why each one
		// below gets setBounds or setLocation, and why repaint moves some of them by hand.
		setLayout(null); 

		documentButton = UiFactory.createButton("gfx/b_signaturdokument_anzeigen_off.gif",
							"gfx/b_signaturdokument_anzeigen_on.gif",
							getString(10250002), 168);
		
		signatureButton = UiFactory.createButton("gfx/b_signatur_anzeigen_off.gif",
				"gfx/b_signatur_anzeigen_on.gif",
				getString(91000022), 168);
		
		certDetailsButton = UiFactory.createButton("gfx/b_signaturzertifikatdetails_off.gif", 
						  "gfx/b_signaturzertifikatdetails_on.gif", 
						  getString(91000027), 168);
		ocspButton = UiFactory.createButton("gfx/b_online_zertifikat_ueberpruefung_off.gif",
						  "gfx/b_online_zertifikat_ueberpruefung_on.gif",
						  getString(91000054), 168);

		saveButton = UiFactory.createDefaultButton(60);

		
		signButton = UiFactory.createButton("gfx/b_signieren_off.gif", "gfx/b_signieren_on.gif", 
						  getString(91000028), 103);

		detailsButton = UiFactory.createButton("gfx/b_details_off.gif", "gfx/b_details_on.gif", 
							 getString(91000008), 71);

		saveReportButton = UiFactory.createButton("gfx/b_save_report_off.gif", 
								"gfx/b_save_report_on.gif", 
								getString(91000019), 157);
		
		showReportButton = UiFactory.createButton("gfx/b_show_report_off.gif", 
				"gfx/b_show_report_on.gif", 
				getString(91000021), 157);
		
		backToListButton = UiFactory.createButton("gfx/b_details_off.gif", "gfx/b_details_on.gif", 
				 getString(91000008), 71);

		reportButton = UiFactory.createTextButton(getString(91000056), 166);
		
		final String 	pageCaptionText = getString(10400002),
						ofCaptionText = getString(10400004)
						;
		
		final Color foreground = textColor; 

		// Without a header the rows move up. offset starts at 35 and loses 5 before each later row
		// while it is positive. In the compact layout this puts the status row at 49-35=14, the
		// signer row at 68-30=38, the signing time at 88-25=63, the validity row at 108-20=88, the
		// issuer row at 128-15=113 and the warning at 152-10=142. With a header, offset stays 0.
		int offset = showHeader ? 0 : 35, 
			step = 5;

		// Zero or one document gives the compact layout; two or more documents add the pager.
		compactLayout = 2 > getDocument().getDocumentCount();

		
		if (!compactLayout)
		{
			pagerPanel.setLayout(null);
			pagerPanel.setBackground(panelBackground);
			 
			pagerPanel.setFont(captionFont);
			
			
			previousButton.setFont(plainFont);
			previousButton.setBounds(90, 7, 15, 12);
			previousButton.setCursor(handCursor);
			previousButton.setToolTipText("f");
			pagerPanel.add(previousButton);
			
			nextButton.setFont(plainFont);
			nextButton.setBounds(230, 7, 15, 12);
			nextButton.setToolTipText(">");
			nextButton.setCursor(handCursor);
			pagerPanel.add(nextButton);
			
			reportButton.setFont(plainFont);
			reportButton.setToolTipText("s");
			reportButton.setLocation(360, 4);
			reportButton.setVisible(false);
			pagerPanel.add(reportButton);
			
			pageCaption.setFont(captionFont);
			pageCaption.setText(pageCaptionText);
			pageCaption.setBounds(0, 0, 60, 24);
			pagerPanel.add(pageCaption);
			
			ofCaption.setFont(captionFont);
			ofCaption.setText(ofCaptionText);
			ofCaption.setBounds(150, 0, 25, 24);
			pagerPanel.add(ofCaption);
			
			pageCountLabel.setFont(plainFont);
			pageCountLabel.setBounds(180, 0, 40, 24);
			pageCountLabel.setText("");
			pagerPanel.add(pageCountLabel);

			
			pageField.setBounds(110, 2, 30, 20);
			pageField.setText("");
			pagerPanel.add(pageField);

			firstButton.setFont(plainFont);
			firstButton.setBounds(70, 7, 20, 12);
			firstButton.setToolTipText(">");
			firstButton.setCursor(handCursor);
			pagerPanel.add(firstButton);

			lastButton.setFont(plainFont);
			lastButton.setBounds(250, 7, 20, 12);
			lastButton.setToolTipText("l");
			lastButton.setCursor(handCursor);
			pagerPanel.add(lastButton);

			pagerPanel.setBounds(15, 49 - offset, 537, 24);
			pagerPanel.setVisible(true);
			add(pagerPanel);			

			
			statusHeader.setFont(plainFont);
			
			
			setFont(plainFont);
			
			
			// Shown instead of the details when no entry is selected
			noSelectionCaption.setFont(plainFont);
			// setDetailsVisible shows this caption and label only while the details are hidden, so
			// they can share the band of the status row.
			noSelectionCaption.setBounds(15, 73, 275, 20);
			add(noSelectionCaption);
			
			
			noSelectionLabel.setFont(plainFont);
			noSelectionLabel.setBounds(295, 73, 280, 20);
			add(noSelectionLabel);
			
			// Visible only while the overview replaces the details; pressing it opens entry 0.
			backToListButton.setLocation(289, 107);
			add(backToListButton);
		}
		
		// Each row takes the first y value in the compact layout and a value 29 pixels lower in
		// the paged layout, where the pager fills the space above.
		statusIcon.setBounds(0, (compactLayout ? 49 : 78) - offset, 13, 11);
		add(statusIcon);
		
		statusHeader.setFont(plainFont);
		statusHeader.setBounds(15, (compactLayout ? 47 : 76) - offset, 170, 20);
		statusHeader.setVisible(false);
		add(statusHeader);
		
		verifyIcon.setBounds(189, (compactLayout ? 47 : 76) - offset, 16, 16);
		add(verifyIcon);

		
		statusLabel.setFont(plainFont);
		statusLabel.setBounds(210, (compactLayout ? 44 : 73) - offset, 400, 20);
		add(statusLabel);
		
		
		if (offset > 0)
			offset -= step;
		
		signedByLabel.setFont(captionFont);
		signedByLabel.setBounds(30, (compactLayout ? 68 : 97) - offset, 140, 20);
		add(signedByLabel);

		signerNameLabel.setFont(mutedFont);
		signerNameLabel.setBounds(189, (compactLayout ? 68 : 97) - offset, 185, 20);
		add(signerNameLabel);
		
		signerNameSuffixLabel.setFont(plainFont);
		// Starts at the same x as the name label. When the certificate has a suffix, updateContent
		// moves the name label to the right of it.
		signerNameSuffixLabel.setBounds(189, (compactLayout ? 68 : 97) - offset, 310, 20);
		signerNameSuffixLabel.setVisible(false);
		add(signerNameSuffixLabel);

		
		if (offset > 0)
			offset -= step;
		
		signingTimeCaption.setFont(captionFont);
		signingTimeCaption.setBounds(30, (compactLayout ? 88 : 117) - offset, 159, 20);
		add(signingTimeCaption);

		signingTimeLabel.setFont(mutedFont);
		signingTimeLabel.setBounds(189, (compactLayout ? 88 : 117) - offset, 400, 20);
		add(signingTimeLabel);
		
		
		if (offset > 0)
			offset -= step;
		
		validityCaption.setFont(captionFont);
		validityCaption.setBounds(30, (compactLayout ? 108 : 137) - offset, 140, 20);
		add(validityCaption);

		validityLabel.setFont(mutedFont);
		validityLabel.setBounds(189, (compactLayout ? 108 : 137) - offset, 390, 20);
		add(validityLabel);

		
		if (offset > 0)
			offset -= step;
		
		issuerCaption.setFont(plainFont);
		issuerCaption.setBounds(30, (compactLayout ? 128 : 157) - offset, 158, 20);
		add(issuerCaption);

		issuerLabel.setBounds(189, (compactLayout ? 128 : 157) - offset, 393, 20);
		issuerLabel.setFont(plainFont);
		add(issuerLabel);

		if (offset > 0)
			offset -= step;

		warningLabel.setBounds(30, (compactLayout ? 152 : 181) - offset, 550, 20);
		warningLabel.setFont(mutedFont);
		add(warningLabel);
		
		/////////////////////////////////////////////////////////////////
		int rowHeight = settings.getRowHeight(),
			yBase = 0;
			
		signerListCaption.setFont(captionFont);
		// From here on the y values no longer subtract offset, so these rows keep their position
		// whether or not a header is shown.
		signerListCaption.setBounds(30, compactLayout ? 168 : 178, 159, 20);
		add(signerListCaption);
		
		
		int width = getHost().getContentWidth();
		
		// The width follows the host's content width minus 410. showSignerInfo and repaint resize
		// it later, and showSignerInfo keeps it at least 380 wide.
		signerListScroll.setBounds(189, compactLayout ? 168 : 187,
				width - 410, 40);
		
		signerListScroll.setVisible(false);
		add(signerListScroll);
		
		signerListScroll.getViewport().add(signerList);

		documentButton.setLocation(15, compactLayout ? 208 : 234);
		// The setting is only stored here; setDetailsVisible applies it to the button and to
		// signatureNameLabel.
		showDocumentButton = settings.isDocumentButtonShown();
		add(documentButton);

		// yBase grows by one row height before each later button row. In the compact layout the
		// signature button therefore sits at 233+rowHeight, the certificate button at
		// 258+2*rowHeight, the timestamp row at 289+3*rowHeight and the OCSP status row at
		// 341+4*rowHeight.
		yBase += rowHeight;

		// Centers the captions vertically on taller buttons
		int captionShift = documentButton.getHeight() > 18 ? documentButton.getHeight() / 2 - 9 : 0;
 
		// With a 30-pixel-high document button, captionShift is 30/2-9=6, so the captions move 6
		// pixels down. Buttons up to 18 pixels high give 0.
		signatureNameLabel.setFont(captionFont);
		signatureNameLabel.setLabelFor(signerList);
		signatureNameLabel.setBounds(189, (compactLayout ? 204 : 230) + captionShift, 
				390, 20);
		add(signatureNameLabel);

		signatureButton.setLocation(15, (compactLayout ? 233 : 256) + yBase);
		add(signatureButton);
		
		documentNameLabel.setFont(captionFont);
		documentNameLabel.setLabelFor(signerList);
		documentNameLabel.setBounds(189, (compactLayout ? 229 : 252) + yBase + captionShift, 
				390, 20);
		add(documentNameLabel);
		
		
		yBase += rowHeight;

		hasCertDetails = settings.isCertificateDetailsShown();
		certDetailsButton.setLocation(15, (compactLayout ? 258 : 278) + yBase);
		certDetailsButton.setVisible(hasCertDetails);
		add(certDetailsButton);

		extraInfoLabel.setFont(captionFont);
		extraInfoLabel.setForeground(settings.getInfoColor());
		extraInfoLabel.setBounds(189, (compactLayout ? 254 : 274) + yBase + captionShift,
				390, 20);
		extraInfoLabel.setVisible(false);
		add(extraInfoLabel);
		
		// The label first gets the info colour. If the setting is on and the model supplies extra
		// text, the label switches to the info font and is shown. getSavedText also makes the save
		// button the default.
		if (settings.isExtraInfoShown())
		{
			String productExtraInfo = getSavedText();
			if (null != productExtraInfo)
			{
				extraInfoLabel.setFont(infoFont);
				extraInfoLabel.setText(productExtraInfo);
				extraInfoLabel.setVisible(true);
			}
		}

		
		/////////////////////////////////////////////
		yBase += rowHeight;
		
		// The OCSP button setting also controls the timestamp icon and header. The OCSP status row
		// below follows hasCertDetails instead.
		showOcspButton = settings.isOcspButtonShown();	
		timestampIcon.setBounds(0, (compactLayout ? 292 : 307) + yBase, 13, 11);
		timestampIcon.setVisible (showOcspButton);
		add(timestampIcon);
		
		timestampHeader.setBounds(15, (compactLayout ? 289 : 304) + yBase, 491, 24);
		timestampHeader.setFont(plainFont);
		timestampHeader.setVisible (showOcspButton);
		add(timestampHeader);

		ocspButton.setLocation(15, (compactLayout ? 311 : 323) + yBase);
		ocspButton.setVisible (showOcspButton);
		add(ocspButton);

		
		/////////////////////////////////////////////
		yBase += rowHeight;
		
		ocspIcon.setBounds(0, (compactLayout ? 344 : 351) + yBase, 13, 11);
		ocspIcon.setVisible(hasCertDetails);
		add(ocspIcon);
		
		ocspStatusHeader.setFont(plainFont);
		ocspStatusHeader.setBounds(15, (compactLayout ? 341 : 348) + yBase, 491, 24);
		ocspStatusHeader.setVisible(hasCertDetails);
		add(ocspStatusHeader);
		
		// Details
		detailsButton.setLocation(15, (compactLayout ? 363 : 368) + yBase);
		detailsButton.setVisible(hasCertDetails);
		add(detailsButton);
		
		saveReportButton.setLocation(101, (compactLayout ? 363 : 368) + yBase);
		saveReportButton.setVisible(hasCertDetails);
		add(saveReportButton);
		
		// The show-report button follows the save-report button with a 15-pixel gap. With the save
		// button at x 101 and a width of 157, it starts at 116+157=273.
		int reportButtonWidth = saveReportButton.getWidth();
		showReportButton.setLocation(116 + reportButtonWidth, (compactLayout ? 363 : 368) + yBase);
		showReportButton.setVisible(hasCertDetails);
		add(showReportButton);

		// The bottom buttons are placed relative to the host's content height; repaint later
		// recomputes this y from the parent's height.
		int bottomY = getHost().getContentHeight() - getHost().getBottomOffset();
		
		// Only a SigningDialog host offers signing, and signDocument casts the host to that type.
		signButton.setVisible(getHost() instanceof SigningDialog);
		signButton.setLocation(273, bottomY - bottomMargin);
		add(signButton);
		
		saveButton.setLocation(495, bottomY - bottomMargin);
		saveButton.setVisible(false);
		add(saveButton);
 
		
		//////////////// TEXTS /////////////////////////
		
		// Verification status
		statusHeader.setText(getString(10250001));
		
		issuerCaption.setText(getString(10020017));
	 
		
		// Verification status
		statusLabel.setText(formatString(10250018, getString(10250031)));
		
		signedByLabel.setText(getString(10250009));
		
		// Certificate validity
		validityCaption.setText(getString(10250012));
		 
		// Signerlist caption
		signerListCaption.setText(getString(10020007));
		
		// OCSP status
		ocspStatusHeader.setText(formatString(10250014, getString(10250031)));

		// Timestamp
		timestampHeader.setText(getString(10250022));
		
		signerNameSuffixLabel.setText(getString(10020003));
		signerNameSuffixLabel.setForeground(noteColor);

		
		///// STYLE /////////////////
		
		statusHeader.setForeground(foreground);
		
		statusLabel.setForeground(foreground);
		signedByLabel.setForeground(foreground);
		signerNameLabel.setForeground(foreground);
		
		signingTimeCaption.setForeground(foreground);
		signingTimeLabel.setForeground(foreground);

		
		signerListCaption.setForeground(foreground);
		ocspStatusHeader.setForeground(foreground);
		validityLabel.setForeground(foreground);
		validityCaption.setForeground(foreground);
		timestampHeader.setForeground(foreground);
		
		issuerLabel.setForeground(foreground);
		issuerCaption.setForeground(foreground);
		documentNameLabel.setForeground(foreground);
		signatureNameLabel.setForeground(foreground);
		
		ofCaption.setForeground(foreground);
		pageCountLabel.setForeground(foreground);
		
		noSelectionCaption.setForeground(foreground);
		noSelectionLabel.setForeground(foreground);
		
		pageCaption.setForeground(foreground);
		
		
		//////////////////// ICONS /////////////////////////
		
		ImageLoader iconLoader = UiFactory.getImageLoader();
		
		statusIcon.setImageLoader(iconLoader);
		statusIcon.setImage("gfx/pfeil.gif");

		ocspIcon.setImageLoader(iconLoader);
		ocspIcon.setImage("gfx/pfeil.gif");

		timestampIcon.setImageLoader(iconLoader);
		timestampIcon.setImage("gfx/pfeil.gif");
		
		verifyIcon.setImageLoader(iconLoader);
		verifyIcon.setImage("gfx/i_waiting.gif");

		firstButton.setImageLoader(iconLoader);
		firstButton.setImage("gfx/scroll_to_begin.gif");
		firstButton.setDisabledImage("gfx/scroll_to_begin_disabled.gif");

		previousButton.setImageLoader(iconLoader);
		previousButton.setImage("gfx/scroll_left.gif");
		previousButton.setDisabledImage("gfx/scroll_left_disabled.gif");

		nextButton.setImageLoader(iconLoader);
		nextButton.setImage("gfx/scroll_right.gif");
		nextButton.setDisabledImage("gfx/scroll_right_disabled.gif");
		
		lastButton.setImageLoader(iconLoader);
		lastButton.setImage("gfx/scroll_to_end.gif");
		lastButton.setDisabledImage("gfx/scroll_to_end_disabled.gif");
		
		
		documentButton.setMnemonic('K');
		signatureButton.setMnemonic('S');
		certDetailsButton.setMnemonic('E');
		ocspButton.setMnemonic('P');
		saveButton.setMnemonic('O');
		detailsButton.setMnemonic('D');
		saveReportButton.setMnemonic('R');
		showReportButton.setMnemonic('B');
		

		signerListCaption.setLabelFor(signerList);

		/////////////////////////////////////////////////////////////////
		// add Listener /////////////////////////////////////////////////
		
		ButtonListener listener = new ButtonListener();
		// One listener serves every button and the page field; ButtonListener dispatches on the
		// event source.
		documentButton.addActionListener(listener);
		signatureButton.addActionListener(listener);
		saveButton.addActionListener(listener);
		signButton.addActionListener(listener);
		certDetailsButton.addActionListener(listener);
		ocspButton.addActionListener(listener);
		detailsButton.addActionListener(listener);
		saveReportButton.addActionListener(listener);
		showReportButton.addActionListener(listener);
		previousButton.addActionListener(listener);
		nextButton.addActionListener(listener);
		pageField.addActionListener(listener);
		lastButton.addActionListener(listener);
		firstButton.addActionListener(listener);
		backToListButton.addActionListener(listener);
		reportButton.addActionListener(listener);
		
		/////////////////////////////////////////////////////////////////
	}

	/**
	 * Shows the compact view, or the current entry of the document list.
	 */
	@Override
	public void refresh()
	{
		// Compact panels delegate to updateCompactView. Paged panels go through gotoIndex, which
		// reselects the entry in the model and rebuilds the view through updateContent.
		if (compactLayout)
			updateCompactView();
		else
		{
			DocumentModel document = getDocument();
			int docNo = document.getCurrentIndex();

			// After a reload, show the overview (-1)
			if (document instanceof SignedDocumentModel)
				if (((SignedDocumentModel)document).wasReloaded())
					docNo = -1;

			// display document and signature ///				
			gotoIndex(docNo);
		}
	}
	

	/**
	 * Shows the current document and signer.
	 */
	@Override
	public void updateContent()
	{
		// Applies the hidden flag before any label is filled. The rest of the method then sets
		// texts and hides further rows only where a branch requires it.
		setDetailsVisible(!hidden);

		// showSave decides the save button before the settings check. showDetailsOnly marks the
		// plain-signature path, where a missing certificate is accepted. reLoading is read only
		// after verification.
		boolean showSave = true, showDetailsOnly = false, reLoading = false;

		String rawUrl;

		DocumentModel document = getDocument();
		
	    try 
	    { 
			signerNameSuffixLabel.setVisible(false);

	    	SignatureContainer holder = null;
	    	
	    	int signer = 0;
			
			// Used when there are no documents, and later as a fallback source of the signing
			// time.
			byte[] rawSignature = document.getRawSignature();
			
			// /////////////////////////////////
			if (document.getDocumentCount() == 0) 
			{
		    	// With no documents there is nothing to sign and no signature button, whichever of
		    	// the branches below applies.
		    	signButton.setVisible(false);
				signatureButton.setVisible(false);
				
				// Plain signature: the signer, certificate and pager rows are hidden, and only the
				// OCSP status and the signature name remain. signerCertificate is not set on this
				// path.
				if (document.getPlainSignature() != null) {
					signedByLabel.setVisible(false);

					certDetailsButton.setVisible(false);
					ocspButton.setVisible(false);
					signedByLabel.setVisible(false);
					signerNameLabel.setVisible(false);
					signerNameSuffixLabel.setVisible(false);
					signerListCaption.setVisible(false);
					validityLabel.setVisible(false);
					validityCaption.setVisible(false);
					timestampHeader.setVisible(false); 
					timestampIcon.setVisible(false); 
					signerListScroll.setVisible(false);
					issuerLabel.setVisible(false); 
					issuerCaption.setVisible(false); 
					warningLabel.setVisible(false); 
					documentNameLabel.setVisible(false); 
					extraInfoLabel.setVisible(false);
					pagerPanel.setVisible(false);
					
					ocspStatusHeader.setText(formatString(10250014, getString(10250047)));
					 
					
			    	showSave = true;
			    	showDetailsOnly = true;
			     
			    	// The null check falls back to the same call, so the name always comes from
			    	// getSignatureUrl. fitToLabel shortens it for signatureNameLabel and is
			    	// skipped for a null name.
			    	rawUrl = document.getSignatureUrl(); 
			    	String signatureNameOnDocument = UrlNames.toDisplayName(null != rawUrl ? rawUrl : document.getSignatureUrl());
			    	if (null != signatureNameOnDocument)
			    		signatureNameOnDocument = document.fitToLabel(
								        signatureNameOnDocument,
								        signatureNameLabel);
			    	
					 signatureNameLabel.setText(signatureNameOnDocument);
					 
				}
				else {
				
					// A raw signature without documents: the signature name is shown, and the
					// signer certificate is parsed from the raw bytes.
					if (rawSignature != null) 
					{
						documentNameLabel.setText("");
						 
						rawUrl = document.getSignatureUrl(); 
						String signatureNameOnDocument = UrlNames.toDisplayName(null != rawUrl ? rawUrl : document.getSignatureUrl());
						if (null != signatureNameOnDocument)
							signatureNameOnDocument = document.fitToLabel(
									        signatureNameOnDocument,
									        signatureNameLabel);
								
						signatureNameLabel.setText(signatureNameOnDocument);
		                 
						SignatureParser parser =
							new SignatureParser(
									new ByteArrayInputStream(rawSignature));
						
						signerCertificate = parser.getSignerCertificate();	
					}
					// Otherwise, use the certificate supplied from outside
					// (via option: verifyCertificate)  
					else
					{
						// Neither plain nor raw signature: the panel verifies an external
						// certificate. noSignature switches verifySignature and the signing-time
						// code into that mode.
						documentButton.setVisible(false); 
						
						signedByLabel.setText(getString(10250030));
						 
						ocspStatusHeader.setText(formatString(10250014, getString(10250032)));
										
						noSignature = true;
						
						X509Certificate[] certsFromOutside = document.getExternalCertificates();
										// A null array counts as zero. Any count other than one
										// shows a message, aborts verification in the model and
										// returns before the save button or verification are
										// touched. For example, two certificates give
										// noSignerCerts 2 and take the abort path.
										int noSignerCerts = (null == certsFromOutside ? 0 : certsFromOutside.length);
										if (1 != noSignerCerts)
										{
											Log.warn("Provide (exactly) one certificate for option 'verifyCertificate'!");
											
											controller.getDialogFactory()
													.createMessage(getOwnerWindow(), getString(61000008))
													.setVisible(true);
											
											document.abortVerification();
											return;
										}
									
										signerCertificate = certsFromOutside[0];
										
										showSave = true;	
					}
				}

			}
			else 
			{		
				// With documents, a signature container is required. A missing container, or one
				// without signers, throws a ParseException, which the final catch turns into a
				// message and an aborted verification.
				holder = document.getSignatureContainer();			 
				
				if (null == holder)
				{
			    	throw new ParseException(getString(10300003), 0);
				}

				// A container with lock text hides the sign button for this entry.
				if (TextUtil.hasText(holder.getLockInfo()))
				{
					signButton.setVisible(false);
				}
					
				// Several signers in an unpaged model are handed to the signer-selection dialog,
				// and the save button stays hidden. Otherwise, a pending verifier initialisation
				// opens its own dialog.
				if (holder.getSignerCount() > 1 && !document.isPaged())
				{
					switchToDialog("DlgSelectSigner");
					showSave = false;
				}
				else
				{
					showSave = true;
					
					if (document.isVerifierInitPending())
						switchToDialog("DlgInitVerifier");
				}
				
				// The display name comes from the document URL, or for a SignedDocumentModel from
				// its stored document name. With neither, the label is cleared.
				String signedDocumentNamel = UrlNames.toDisplayName(document.getDocumentUrl());
				if (null == signedDocumentNamel)
				{
					if (document instanceof SignedDocumentModel)
					{
						SignedDocumentModel signedDocument = (SignedDocumentModel) document; 
	
						signedDocumentNamel = UrlNames.toDisplayName(signedDocument.getDocumentName());
					}
				}
				
	    		String signedDocumentName = null != signedDocumentNamel ?
							document.fitToLabel(signedDocumentNamel, 
									   documentNameLabel) : "";
							
	    		documentNameLabel.setText(signedDocumentName);
				
	    		String signatureNameOnDocument;
	    		// The signature name is taken in this order: the signature URL; else the
	    		// container's first signature name, stored back into a SignedDocumentModel; else,
	    		// for PDF or embedded containers, the document URL; else an empty string. Only a
	    		// name from the signature URL is shortened with fitToLabel.
	    		String signatureNamel = UrlNames.toDisplayName(document.getSignatureUrl());
				if (null != signatureNamel)
				{
					signatureNameOnDocument = document.fitToLabel(
					        signatureNamel,
					        signatureNameLabel);
				}
				else
				{
					if (holder.getSignerCount() == 0)
					{
						throw new ParseException(getString(10300003), 0);
					}
					
					signatureNamel = holder.getSignatureName(0);
					if (document instanceof SignedDocumentModel)
					{
						SignedDocumentModel signedDocument = (SignedDocumentModel) document; 
						signedDocument.setSignatureName(signatureNamel);
					}

					if (null == signatureNamel)
					{	
						if (holder instanceof PdfSignatureContainer || holder instanceof EmbeddedSignatureContainer)
						{
							signatureNamel = document.getDocumentUrl();
							if (document instanceof SignedDocumentModel)
							{
								SignedDocumentModel signedDocument = (SignedDocumentModel) document; 
								signedDocument.setSignatureName(signatureNamel);
							}
						}
					}

					signatureNameOnDocument = null == signatureNamel ? "" : signatureNamel;
				}

				
				signatureNameLabel.setText(signatureNameOnDocument);
 
	    		// The model's selected signer index, used for every container lookup below.
	    		signer = document.getSignerIndex();
				  
				// External certificates are added to the container before the signer certificate
				// is read from it, so that lookup sees them.
				X509Certificate[] externalCerts = document.getExternalCertificates();
				if (null != externalCerts)
					for (X509Certificate cert : externalCerts)
					{	
						holder.addCertificate(cert);
					}
				
				// A failed lookup leaves no signer certificate, so the missing certificate is
				// reported below instead of the previous document's one being shown.
				try 
				{
					signerCertificate = holder.getSignerCertificate(signer);
				}
				catch (Exception certEx) 
				{
					signerCertificate = null;
				}
				
				// For plain PDF: check whether the document was changed
				// after it had been signed
				if (holder.getSignerCount() < 2 && holder instanceof PdfSignatureContainer)
				{	
					// Checked only when there are fewer than two signers. The warning appears when
					// the file was modified after the signed revision and holds more than one
					// revision.
					int signedRevision = ((PdfSignatureContainer) holder).getSignatureField(signer).getRevision();
					
					boolean changedAfterSigning = 
							((PdfSignatureContainer) holder).isModifiedAfter(signedRevision);
					
					int versions = 
							((PdfSignatureContainer) holder).getRevisionCount();
					
					if (changedAfterSigning &&
						versions > 1)
					{
						Log.info("At least one version was added to the PDF document " +
							  "after the signature had been added.");
						warningLabel.setText(getString(10280035));
						warningLabel.setToolTipText(
								warningLabel.getText());
					}
				}
			}				
			
			// From here, the signer certificate set by whichever branch ran fills the signer rows.
			if (null != signerCertificate)
			{
				// Show signer	
				
				// Name of signer
				DistinguishedName dn = signerCertificate.getSubject(); 
				signerNameLabel.setText(dn.getDisplayName());
				
				signerNameLabel.setToolTipText(signerNameLabel.getText());
				
				// The suffix label is measured in its own font. The name label then starts at 185
				// plus that width plus 9, so a 40-pixel suffix moves the name to x 234 while its
				// width stays 185. Without a suffix, the name returns to x 189.
				if (signerCertificate.hasSuffix())
				{
					int suffixWidth = signerNameSuffixLabel.getFontMetrics(signerNameSuffixLabel.getFont()).stringWidth(signerNameSuffixLabel.getText());

					signerNameLabel.setBounds(185 + suffixWidth + 9, signerNameLabel.getY(), 
							185, 20);
					
					signerNameSuffixLabel.setVisible(!hidden);
				}
				else
					signerNameLabel.setBounds(189, signerNameLabel.getY(), 
							185, 20);

				
				// The list uses the container's signer details when a container exists, and the
				// certificate's description otherwise.
				showSignerInfo(signerCertificate, holder, signer);
				
				
				
				// Signing time and pager numbers are skipped when verifying an external
				// certificate without a signature.
				if (!noSignature)
				{
					// Time of signing
					Date timeOfSigning = null;
					
					// The time is taken in this order: the first signature block of the current
					// signer, then the raw signature bytes, each with caption 10250010. If neither
					// yields a time, the container's own signing time is used with caption
					// 10250021. With no time at all, the label shows "?".
					SignatureParser signatureInfo = null;
					
					if (null != holder)
					{
						SignatureBlock[] sigBytes = holder.getSignatureBlocks(signer);
						if (null != sigBytes)
						{
							signatureInfo = new SignatureParser(
										sigBytes[0]);
						}
					}
					if (null == signatureInfo)
					{
						if (null != rawSignature)
							signatureInfo = new SignatureParser(
									new ByteArrayInputStream(rawSignature));
					}
					
					if (null != signatureInfo)
					{	
						signingTimeCaption.setText(getString(10250010));
						timeOfSigning = signatureInfo.getSigningTime();
					}

					
					if (null == timeOfSigning)
						if (null != holder)
						{
							signingTimeCaption.setText(getString(10250021));
							timeOfSigning = holder.getSigningTime(signer);
						}
					
					// Short date with long time, in the default locale.
					DateFormat dateFormat = 
							DateFormat.getDateTimeInstance(
								DateFormat.SHORT, DateFormat.LONG);
					
					signingTimeLabel.setText(
							timeOfSigning != null ? 
							dateFormat.format(timeOfSigning) : "?");
					
					
					// Signing is offered only when the details are shown, the host is a
					// SigningDialog and the model reports the document as signable.
					signButton.setVisible(!hidden 
								&& 
							(getHost() instanceof SigningDialog) 
								&& 
							document.isSignable());
						
					// The pager shows 1-based numbers: current index 0 of 3 documents gives page
					// field "1" and count "3".
					if (!compactLayout)
					{
						pageCountLabel.setText(String.valueOf(
								document.getDocumentCount()));
						
						pageField.setText(String.valueOf(
								document.getCurrentIndex() + 1));
					}
				}
			}
			
			else
			{
				// A missing signer certificate is accepted only on the plain-signature path.
				// Everywhere else it aborts with a message, and no earlier entry's signer stays shown.
				if (!showDetailsOnly)
				{
					Log.error("signer's cert missing");
					statusLabel.setText(formatString(10250018, getString(10250031)));
					signerNameLabel.setText("");
					signingTimeLabel.setText("");
					validityLabel.setText("");
					issuerLabel.setText("");
					signerListScroll.setVisible(false);
					pageField.setText(String.valueOf(document.getCurrentIndex() + 1));
					controller.getDialogFactory()
							.createMessage(getOwnerWindow(), getString(10250026))
							.setVisible(true);
					// Returning here skips the save button, verification and report saving for
					// this entry.
					document.abortVerification();
					return;
				}
			}
			
		}
	    
	    catch (Exception e) 
	    {
	    	// Any exception from the branches above ends here, including the ParseExceptions
	    	// thrown for a missing container or signer. Its message is appended to catalog string
	    	// 80000180, verification is aborted, and the method returns before verifySignature
	    	// runs.
	    	Log.exception(e);
	    	String msg = getString(80000180) + e.getMessage();
	    	Log.warn(msg);
	    	controller.getDialogFactory()
	    			.createMessage(getOwnerWindow(), msg)
	    			.display(true, true);
	    	
	    	statusLabel.setText(formatString(10250018, getString(10250031)));

	    	document.abortVerification();

	    	return;
	    }
 

	    // Save is shown only when the branch allowed it and the settings enable it. A save-all
	    // model overrides both, swaps the button's images and text, and sets savedAll so that
	    // onSaveOrNext finishes instead of moving on.
	    boolean saveVisible = showSave;
	    
	    saveVisible &= settings.isSaveButtonShown();

	    if (document instanceof SignedDocumentModel)
 		{
			SignedDocumentModel signedDocument = (SignedDocumentModel) document; 
			if (signedDocument.isSaveAll())
			{
				UiFactory.configureButton("gfx/b_save_off.gif", 
						"gfx/b_save_on.gif",
						saveButton, getString(91000009), 60);

				saveVisible = true;
				savedAll = true;				
			}
 		}

	    saveButton.setVisible(saveVisible);
 
	    // Default button priority: save, then sign if visible, else close.
	    setDefaultButton(saveVisible ? saveButton : 
	    		signButton.isVisible() ? signButton : closeButton);

	    // Runs after the buttons are set, so its result texts replace the placeholder status. The
	    // returned result is not used here.
	    verifySignature();

		
		// A certificate check starts automatically only while the model reloads and the model does
		// not already know the certificate, looked up by its encoding.
		if (null != signerCertificate)
		{
			// Certificate was not already inserted dynamically?
			byte[] certFromContext = document.lookupCertificate(signerCertificate.getEncoded());
 
			reLoading = document.isReloading();
 
			if (null == certFromContext)
				if (reLoading)
					checkCertificate();
		}

		// Automatic report saving runs at most once per panel, because autoReportSaved stays true
		// afterwards, and never during a reload. It saves every record and every signer.
		if (!reLoading)
	    	if (settings.isAutoSaveReports() ||
	    		settings.isSaveReportsWithoutDialog())
	    		if (!autoReportSaved)
	    		{
	    			saveReports(true);
	    			autoReportSaved = true;
	    		}	

		// Runs last because it reads the visibility and texts set above.
		updateAccessibleName();
	}

	/**
	 * Joins the texts of the visible labels in screen order, without separators, and sets the
	 * result as the accessible name of the save button. Assistive technology focused on that
	 * button can then report the whole result.
	 */
	private final void updateAccessibleName()
 	{  
		StringBuffer asn = new StringBuffer(); 
	    	 
	    if (statusLabel.isVisible())
	    	asn.append(statusLabel.getText());
	    
	    if (signedByLabel.isVisible())
	    	asn.append(signedByLabel.getText());
	    
	    if (signerNameLabel.isVisible())
	    	asn.append(signerNameLabel.getText());
	    
	    if (signerNameSuffixLabel.isVisible())
	    	asn.append(signerNameSuffixLabel.getText());
	    
	    if (signingTimeCaption.isVisible())
	    	asn.append(signingTimeCaption.getText());
	    
	    if (signingTimeLabel.isVisible())
	    	asn.append(signingTimeLabel.getText());
	    
	    if (signerListCaption.isVisible())
	    	asn.append(signerListCaption.getText());
	    
	    if (validityCaption.isVisible())
	    	asn.append(validityCaption.getText());
	    
	    if (validityLabel.isVisible())
	    	asn.append(validityLabel.getText());
	    
	    if (issuerLabel.isVisible())
	    	asn.append(issuerLabel.getText());
	    
	    if (warningLabel.isVisible())
 	    	asn.append(warningLabel.getText());
	    
	    if (documentNameLabel.isVisible())
	    	asn.append(documentNameLabel.getText());
	    
	    if (signatureNameLabel.isVisible())
	    	asn.append(signatureNameLabel.getText());
	    
	    if (extraInfoLabel.isVisible())
	    	asn.append(extraInfoLabel.getText());
	    
	    if (noSelectionLabel.isVisible())
	    	asn.append(noSelectionLabel.getText());
 
	    saveButton.getAccessibleContext().setAccessibleName(asn.toString());
 	}

	/////////////////////////////////////////////
	
	/**
	 * Updates the location (and size)  
	 * of embedded components. 
	 */
	@Override
	public void repaint()
	{
		// Without a host or parent, or with a zero height, only the superclass repaint runs. The
		// null checks also cover calls made before initialize has created the buttons.
		int h = (null == getHost() || null == getParent()) ? 0 : getParent().getHeight();
		if (h > 0)
		{
		     // Heights below 496 and widths below 790 are raised to those minimums. For example, a
		     // parent 600 high and 900 wide places the bottom buttons at 600 minus the bottom
		     // offset minus bottomMargin, and makes the signer list 900-410=490 wide.
		     h = Math.max(h, 496) - getHost().getBottomOffset();
		     
		     int w = Math.max(getParent().getWidth(), 790);
		     
		     if (null != signButton)
		    	 signButton.setLocation(signButton.getX(), h - bottomMargin);
			
			// Save
		    if (null != saveButton)
		    	saveButton.setLocation(saveButton.getX(), h - bottomMargin);
			
			// Signer list
		    if (null != signerListScroll)
		    	signerListScroll.setSize(w - 410, 40);
		}
		
	    // The superclass repaint runs in every case, after any moves.
	    super.repaint();
	}
	
	/////////////////////////////////////////////
	

	private final void showSignerInfo(X509Certificate certificate,
								      SignatureContainer sigPart,
			                          int index)
	{
		// Errors while building the rows are only logged, and the list and caption then stay
		// hidden.
		try 
		{
			signerListScroll.setVisible(false);
			signerListCaption.setVisible(false);
 			
			signerList.removeAll();
			
			// Null from either source leaves the list hidden. An empty array becomes a single
			// placeholder row from catalog entry 91000011.
			String[] listRows = null != sigPart ? 
					sigPart.getSignerDetails(index) :
					CertificateText.describe(certificate, null);			


			if (null != listRows)
			{
				if (listRows.length < 1)
					listRows = new String[] { getString(91000011) };

				// The width is the host's content width minus 410, but at least 380: a content
				// width of 700 gives 380, and 900 gives 490.
				signerListScroll.setBounds(signerListScroll.getX(),
						                   signerListScroll.getY(),
										   Math.max(380, getHost().getContentWidth() - 410),
										   40);
				signerListScroll.setVisible(!hidden);
				signerListCaption.setVisible(!hidden);
				
				signerList.setListData(listRows);
				
				signerList.setFont(captionFont);
			}
		}
		catch (Exception se)
		{
			Log.exception(se);
		}
	}
	
	/**
	 * Shows the current document again with the next signer, so signer index 0 becomes 1.
	 * showEntry offers reportButton only while such a signer exists.
	 */
	private final void showSigner()
	{
		// The document
    	DocumentModel document = getDocument();

    	showEntry(document.getCurrentIndex(),
    			document.getSignerIndex() + 1);
	}
	
	/**
	 * The panel's model is cast to DocumentModel for every use.
	 */
	private final DocumentModel getDocument()
	{
		return (DocumentModel) super.getModel();
	}
	
	/**
	 * Resets the issuer row and shows a placeholder status, verifies through the model, then maps
	 * the status code to a statement, icon and fonts. It returns null after logging if
	 * verification throws.
	 */
	private final VerificationResult verifySignature()
	{
		VerificationResult result;
		
		issuerLabel.setText("");
		
		issuerCaption.setVisible(false);
		
		statusLabel.setText(formatString(10250025, getString(noSignature ? 10250032 : 10250031)));
		
		try
		{
		    // The same call showEntry uses for each document when building the overview.
		    result = getDocument().verify(true, false);
		    String validityStatement = "";
		    // Every status starts with this icon and muted fonts; only some cases below switch to
		    // the other icon or to plain fonts.
		    verifyIcon.setImage("gfx/i_nicht_gueltig.gif");  // default
		 
		    signerNameLabel.setFont(mutedFont);
		    signingTimeLabel.setFont(mutedFont);
		    validityLabel.setFont(mutedFont);
		    signerListCaption.setFont(mutedFont);
		    
		    int status = result.getStatus();
		    switch (status)
		    {
		    	// Status -8 shows the model's error text in a dialog and leaves the statement
		    	// empty, so statusLabel is cleared.
		    	case -8:
		    	{
		    		String errorText = result.getErrorText();
		    		controller.getDialogFactory()
		    				.createMessage(getOwnerWindow(), formatString(90000400, null == errorText ? "" : errorText))
		    				.setVisible(true);
		    		break;
		    	}
		    	// Statuses 1 and 13 set the second icon and plain fonts for all four rows. Status
		    	// 4 does the same without a statement, and 11 changes only the icon. Statuses 2
		    	// and -4 share one text, and any code not listed gets catalog entry 10250033.
		    	case 1:
		        {
		        	validityStatement = getString(10250015);
		        	verifyIcon.setImage("gfx/i_gueltig.gif");
				    
		        	signerNameLabel.setFont(plainFont);
				    signingTimeLabel.setFont(plainFont);
				    validityLabel.setFont(plainFont);
				    signerListCaption.setFont(plainFont);
		            break;
		        }
		        case 2:
		        case -4:
		        {
		        	validityStatement = getString(10250016);
		            break;
		        }
		        case -2:
		        {
		        	validityStatement = getString(10250017);
		            break;
		        }
		        case 3:
		        {
		        	validityStatement = getString(10250023);
		            
		        	signingTimeLabel.setFont(plainFont);
				    
		            break;
		        }
		        case 4:
		        {
		        	verifyIcon.setImage("gfx/i_gueltig.gif");
		        	
		        	signerNameLabel.setFont(plainFont);
				    signingTimeLabel.setFont(plainFont);
				    validityLabel.setFont(plainFont);
				    signerListCaption.setFont(plainFont);

		            break;
		        }
		        case 5:  
		        {
		        	validityStatement = getString(10250029); 
		        	break;
		        }
		        case 7:
		        {
		        	validityStatement = getString(10250040); 
		        	break;
		        }
		        case 14:
		        {
		        	validityStatement = getString(10250049); 
		        	break;
		        }
		        case 10:
		        {
		        	validityStatement = getString(10250020); 
		        	break;
		        }
		        case 11:
		        {
		        	validityStatement = getString(10250044);
		        	
		        	verifyIcon.setImage("gfx/i_gueltig.gif");
		            break;
		        }
		        case 12:
		        {
		        	validityStatement = getString(10250046); 
		        	break;
		        }
		        case 13: 
		        {   
		        	validityStatement = getString(10250048); 
		        	verifyIcon.setImage("gfx/i_gueltig.gif");
		        	
		        	signerNameLabel.setFont(plainFont);
				    signingTimeLabel.setFont(plainFont);
				    validityLabel.setFont(plainFont);
				    signerListCaption.setFont(plainFont);
		        	break;
		        }
		        default:
		        	validityStatement = getString(10250033);
		    }
		    
		    // Certificate validity
			validityLabel.setText(getString(10250024));
			
		    // Without a validity period, the label keeps the text set just above.
		    CertificateValidity valPeriod = result.getValidity();
		    if (valPeriod != null) 
		    {
		    	String kind = getString(10220012);
		    	Date date = valPeriod.getDate();

		    	// State 1 switches to caption 92001006 and the alternate date. State 0 uses "OK".
		    	// Any other state keeps caption 10220012 with the main date.
		    	int state = valPeriod.getState();
		    	
		    	if (state == 1) 
				{
		    		kind = getString(92001006);
		    		date = valPeriod.getAlternateDate();
				}
				else 
				{
					if (state == 0)
						kind = "OK";
				}
		    	
		    	String signedDuration = "";
			 
			   // When the chosen date is missing, the text gets a "<" prefix and the main date. If
			   // that date is null too, formatting throws and the catch below reports a
			   // verification error.
			   if (null == date)
			   {
					signedDuration = "<";
					date = valPeriod.getDate();
			   }

			   // For example, state 0 with a date gives "OK " followed by the short date and short
			   // time.
			   DateFormat dateFormat =
				  DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			   String signedDate = signedDuration + dateFormat.format(date);

		       validityLabel.setText(kind + 
		    		" " + signedDate);
		    }
		    statusLabel.setText(validityStatement);
		    
		    // Certificate trust level
		    String trustTxt = null;
		    boolean success = false;
		    // The trust text is catalog entry 10100000 plus the level, so level 3 reads entry
		    // 10100003. Its colour follows TrustLevels.isTrusted. A null trust level leaves the
		    // issuer row hidden and success false.
		    Integer trustLevel = result.getTrustLevel();
		    if (null != trustLevel)
		    {
			    int tl = trustLevel.intValue();
			    success = TrustLevels.isTrusted(tl);
		    	trustTxt = getString(10100000 + tl);
		    }
		   
		    if (null != trustTxt)
		    {
		    	issuerLabel.setForeground(success ? okColor : errorColor);
		    	issuerLabel.setText(trustTxt);
		    	issuerCaption.setVisible(!hidden);
		    }

		    // A status 1 result whose trust level is missing or not trusted adds text 90000063, in
		    // the error colour, to the extra-info row.
		    if (!success)
		      if (status == 1)
		      {
		    	extraInfoLabel.setForeground(errorColor);  
		    	extraInfoLabel.setText(getString(90000063));
		    	extraInfoLabel.setVisible(!hidden);
		      }
		}
		catch (Exception e)
		{
			Log.error("Error during verification: " + e.getMessage());
			Log.exception(e);
			statusLabel.setText(formatString(10250018, getString(10250031)));
			return null;
		}
		
		// updateContent ignores this value.
		return result;
	}
	
	private final void showDocumentDialog()
	{ 
		showDialog("DlgShowDocument");
	}

	/**
	 * Show signature details of the current signer (as text).
	 */
	private final void showSignatureInfo()
	{
		// The text comes from the signature container's toString. On failure, a message is shown
		// and save becomes the default button.
		String message = null;
		
		try 
		{
			message = getDocument().getSignatureContainer().toString();
		}
		catch (Exception e)
		{
			Log.exception(e);
			controller.getDialogFactory()
					.createMessage(getOwnerWindow(), getString(90000018) + e.getMessage())
					.setVisible(true);

			setDefaultButton(saveButton);
		}
	
		if (null != message)
		{
			final String caption = getString(10030010);
				
			showText(caption, message, null);
 	    }
	}
	
	/**
	 * Parses the 1-based number typed in the page field: "3" opens index 2, and "0" opens the
	 * overview. Non-numeric text restores the current number. showEntry ignores numbers outside
	 * the range without resetting the field.
	 */
	private final void gotoPageFromField(final String pageString)
	{
		Integer newPage = null;
		
		try
		{
			newPage = Integer.valueOf(pageString);
		}
		catch (NumberFormatException nfe)
		{
			pageField.setText(String.valueOf(getDocument().getCurrentIndex() + 1));
		}
			 
		if (null != newPage)
			gotoIndex(newPage - 1);
	}
			 
	/**
	 * Always starts at the first signer of the chosen document.
	 */
	private final void gotoIndex(int page)
	{
		showEntry(page, 0);
	}
	
	/**
	 * Valid indexes run from -1, the overview of all documents, to the document count minus one;
	 * anything else returns without changes. For example, with 3 documents both 3 and -2 are
	 * ignored.
	 */
	private final void showEntry(int offsetOfDocument, int numberOfSigner)
	{
		DocumentModel document = getDocument();
		
		int noOfDocuments = document.getDocumentCount();

		if (offsetOfDocument < -1 || offsetOfDocument >= noOfDocuments)
		{
			return;
		}
        
		// Overview: a SignedDocumentModel stops showing unsigned documents, and the combined
		// result is computed on first use and kept in uniformResult.
		if (-1 == offsetOfDocument) 
		{
			if (document instanceof SignedDocumentModel)
			{
				SignedDocumentModel signedDocument = (SignedDocumentModel) document; 
				signedDocument.setShowUnsigned(false);
 			}
			
			if (-1 == uniformResult)
			{
				// Each document is selected and verified in turn, which leaves the model on the
				// last document. uniformResult takes the first status and becomes 2 once any
				// status or the stored value differs from 1: statuses 1, 1, 3 give 1, 1, 2, and a
				// first status of 5 gives 2 at once. A verification that throws is logged and
				// skipped. If all of them throw, uniformResult stays -1 and is recomputed on the
				// next visit.
				for (int offset = 0; offset < noOfDocuments; offset++)
				{
					try
					{					
						document.selectDocument(offset);
						
						int result = document.verify(true, false).getStatus();
						
						if (0 == offset)
							uniformResult = result;

						if (1 != result || 1 != uniformResult)
							uniformResult = 2;
					}
					catch (Exception e)
					{
						Log.error("Error: " + e); 
					}
				}
				
				     // Only an overall 1 gives text 60004006 in black; 2 or -1 gives 60006039 in
				     // the error colour.
				     String msg = uniformResult == 1 ? 
						getString(60004006) : 
						getString(60006039);

				     msg = TextUtil.format(msg);

				     noSelectionLabel.setForeground(
								   1 == uniformResult ?
								   Color.black : errorColor);
				     
				     noSelectionLabel.setText(msg);
			}
					 
			// Makes updateContent hide the details and show the overview caption and label
			// instead.
			hidden = true;
		}
		else
 		{
			try 
			{
				// The signer is chosen before the document, and the details are then marked
				// visible again.
				document.selectSigner(numberOfSigner);
				document.selectDocument(offsetOfDocument);
				hidden = false;

				// A paged model is cast to SignedDocumentModel. The navigation buttons that have a
				// target are shown here, and setDetailsVisible, called from updateContent
				// afterwards, sets and enables them again by position.
				if (document.isPaged())
				{
					SignedDocumentModel signedDocument = (SignedDocumentModel) document; 
					
					if (offsetOfDocument > 0)
					{
						firstButton.setVisible(true);    
						previousButton.setVisible(true);  
					}
				
					if (offsetOfDocument < (signedDocument.getDocumentCount() - 1))
					{
						lastButton.setVisible(true); 
						nextButton.setVisible(true);
					}

					// With signer navigation, reportButton offers the next signer only while one
					// exists: signer 0 of 2 shows it, and signer 1 of 2 hides it.
					if (signedDocument.hasSignerNavigation())
					{
						reportButton.setVisible(
								numberOfSigner + 1 <
								signedDocument.getSignatureContainer().getSignerCount());
					}
					else
						reportButton.setVisible(false);
				}
			}
			catch (Exception e)
			{
				// A failed selection is only logged, and updateContent still runs for whatever
				// entry the model holds.
				Log.error("Error: " + e);
			}
 		}
			 
		updateContent();
	}
	
	/**
	 * Acts as save or next: it moves to the following document until the last one is reached or
	 * save-all mode is on, and then ends verification. With 3 documents, index 0 opens index 1,
	 * and index 2 ends.
	 */
	private final void onSaveOrNext()
	{
		// Position of the current document
		int offset = getDocument().getCurrentIndex();
		
		if (savedAll || offset + 1 >= getDocument().getDocumentCount())
		{
			saveButton.setVisible(false);
			getButtonBar().setVisible(false);
			
			optionsButton.setVisible(false);
			
			// A ControlledDocumentModel ends through finish. Any other model completes
			// verification on a VerificationThread, with an indeterminate progress bar over the
			// save button unless savedAll is set.
			if (getDocument() instanceof ControlledDocumentModel)
			{	
				finish();
			}
			else
			{			
				if (savedAll)
				{
					saveButton.setVisible(false);
				}
 				else
				{
					JProgressBar progressBar = 
							new JProgressBar();
					
					progressBar.setIndeterminate(true);
					progressBar.setBounds(
							saveButton.getBounds() );
		 
					add(progressBar);
				}
					
				(new VerificationThread()).start();
			}
		}
		else
		{	
			gotoIndex(offset + 1);
		}
	}
	
	private final void signDocument()
	{
		try 
		{
			// A host that is not a SigningDialog raises a ClassCastException, which the catch
			// reports like any signing error.
			SigningDialog generator = (SigningDialog) getHost();

			generator.sign(false);
		}
		catch (Exception e)
		{
			Log.exception(e);
			
			controller.getDialogFactory()
					.createMessage(getOwnerWindow(), 
							getString(90000022) + e.getMessage())
					.setVisible(true);
		}
	}
	
	/**
	 * Shows the signer certificate as text and offers its DER encoding for saving with a "*.der"
	 * filter. If encoding fails, the text is still shown with no bytes. Without a certificate
	 * nothing is shown, but save still becomes the default button.
	 */
	private final void saveSignature()
	{
		String message = null;
		byte[] der = null;
		
		try 
		{
			if (signerCertificate != null)
			{	
				message = signerCertificate.toString();
				
				try 
				{
					der = signerCertificate.getEncoded(); 
				}
				catch (Exception certEx)
				{
					Log.error(certEx.getMessage());
				}
			}
		}
		catch (Exception e)
		{
			Log.exception(e);
			controller.getDialogFactory()
					.createMessage(getOwnerWindow(), 
							getString(90000018) + e.getMessage())
					.setVisible(true);
		}

		setDefaultButton(saveButton);
		
		if (null != message)
		{
			final String caption = 
					getString(10250019);
			
			showTextWithSave(caption, message, null, der, "*.der");
 	    }
	}
	
	/**
	 * Returns the model's extra-info text for a SignedDocumentModel, and null for other models or
	 * on error. As a side effect, it makes the save button the default.
	 */
	private final String getSavedText()
	{
		String message = null;

		try 
		{
			if (getDocument() instanceof SignedDocumentModel)
			{
				SignedDocumentModel signedDocument = (SignedDocumentModel) getDocument();
				message = signedDocument.getExtraInfo(); 
			}
		}
		catch (Exception e)
		{
			Log.exception(e);
			controller.getDialogFactory()
					.createMessage(getOwnerWindow(), 
							getString(90000018) + e.getMessage())
					.setVisible(true);
		}

		setDefaultButton(saveButton);

		return message;
	}

	private final void showVerifyDetail()
	{ 
		showDialog("VerifySigDetail");
	}
	
	/**
	 * Builds the file name of a verification report.
	 */
	private final String buildReportFileName(SignatureRecord sigRecord, String suffix) 
	{
		String sigFileName = null;
		
		// The name is taken in this order: signature URL, document URL, signature file name,
		// document file name. The extension is cut at the last dot only when that dot is not the
		// first character, so "contract.pdf" becomes "contract" while ".sig" stays as it is.
		if (null != sigRecord)
		{
			sigFileName = sigRecord.getSignatureUrl(); 
			
			if (null == sigFileName)
				sigFileName = sigRecord.getDocumentUrl();
			
			if (null == sigFileName)
				sigFileName = sigRecord.getSignatureFileName();
			
			if (null == sigFileName)
				sigFileName = sigRecord.getDocumentFileName();
			
			if (null != sigFileName)
			{
				int lastDot = sigFileName.lastIndexOf(".");
				if (0 < lastDot)
					sigFileName = sigFileName.substring(0, lastDot);
			}
		}
 		
		// A missing name falls back to "document", followed by the signer suffix and catalog
		// string 61000015. For example, "contract" with suffix "_1" gives "contract_1" plus that
		// string.
		String fileName_ = 
				(null == sigFileName ? 
							"document" : sigFileName) + 
							suffix + MessageCatalog.getMessage(61000015);
		
		// Only when a report directory is set is the name sanitised and placed under it; otherwise
		// the bare name is returned.
		String saveDir = settings.getReportDirectory();
		if (null != saveDir)
			fileName_ = saveDir + File.separator + FileNames.sanitize(fileName_); 

		return fileName_;
	}
	
	/**
	 * With all set, every record and every signer is saved; otherwise only the current document
	 * and signer. The current document index is used directly as the record index.
	 */
	private final void saveReports(boolean all)
 	{
		// The document
    	DocumentModel document = getDocument();
		SignatureRecord[] sigInfo = document.getSignatureRecords();
		if (null != sigInfo)
		{	
			int docNo = document.getCurrentIndex();

			int signer = document.getSignerIndex();
			
			int firstRecord = 0, lastRecord = sigInfo.length; 

			if (!all)
			{
				firstRecord = docNo;
				lastRecord = docNo + 1;
			}

			for (int i = firstRecord; i < lastRecord; i++)
			{
				// Document page		
				SignatureRecord sigRecHtml = sigInfo[i];

				int noOfSigners = sigRecHtml.getNumberOfSigners();

				int firstSigner = 0, lastSigner = noOfSigners; 

				if (!all)
				{
					firstSigner = signer;
					lastSigner = signer + 1;
				}

				for (int j = firstSigner; j < lastSigner; j++)
				{
					// Signers get "_0", "_1" and so on only when a record has more than one
					// signer.
					String suffix = noOfSigners > 1 ? ("_" + j) : "";

					// Null reports are skipped, so no empty file is written.
					String html = sigRecHtml.getVerificationReport(j);
					if (null == html)
						continue; // Do not save empty files	

					String xml = null;

					try
					{
						// With several records, or the setting to save without a dialog, the
						// report is written straight to the built file name. A single record
						// otherwise goes through the controller's saveAs with that name. xml stays
						// null on both paths.
						if (sigInfo.length > 1 || settings.isSaveReportsWithoutDialog())
						{
							String fileName_ = buildReportFileName(sigRecHtml, suffix);
							FileOutput.write(fileName_, html.getBytes(StandardCharsets.UTF_8));
						}
						else
                            controller.saveAs(html.getBytes(StandardCharsets.UTF_8), xml,
                                         buildReportFileName(sigRecHtml, suffix));
					}
					catch (Exception e)
					{
						// A failing report shows a message, and the loop continues with the next
						// one.
						Log.exception(e);
						controller.getDialogFactory()
								.createMessage(getOwnerWindow(), 
										getString(90000059) + e.getMessage())
								.setVisible(true);

						setDefaultButton(saveButton);
					}
				}
			}
	    }
 	}
	
	/**
	 * Shows the report of the current document and signer, either through the model's external
	 * opener as an ".html" file or in a ReportFrame. A null report shows nothing.
	 */
	private final void showReportWindow() 
 	{
		// The document
    	DocumentModel document = getDocument();

		SignatureRecord[] sigInfo = document.getSignatureRecords();
		if (null != sigInfo)
		{
			int offset = document.getCurrentIndex(); 

			SignatureRecord sigRecHtml = sigInfo[offset];

			int signer = document.getSignerIndex();

			String html = sigRecHtml.getVerificationReport(signer);

			String suffix = sigRecHtml.getNumberOfSigners() > 1 ? ("_" + signer) : "";

			if (null != html)
			{
				if (settings.isReportOpenedExternally())
				{
					try
					{
						getDocument().openExternally(
								".html", // extension
								html.getBytes(StandardCharsets.UTF_8));
					}
					catch (Exception e)
					{
						Log.exception(e);
						controller.getDialogFactory()
								.createMessage(getOwnerWindow(), 
								getString(90000018) + e.getMessage())
								.setVisible(true);
					}
				}
				else
				{
					try
					{
						final String fileName =
								buildReportFileName(sigRecHtml, suffix);

						final ReportContent report = 
								new ReportContent(
								html.getBytes(StandardCharsets.UTF_8),
								"UTF-8", fileName);
 						
						// The frame is built on the event dispatch thread through invokeLater, and
						// errors there are only logged. Errors while creating the report content
						// are shown in a dialog.
						Runnable reportRunner = () -> 
							{
								try
								{
									String frameTitle = getString(91000021);
									
									Window owner = getOwnerWindow();
									
									// Bit 1 marks scrollable reports and bit 2 wrapped ones, so
									// enabling both settings gives 3.
									int scrollBarPolicy = 0;
									if (settings.isReportScrollable())
										scrollBarPolicy |= 1;
									if (settings.isReportWrapped())
										scrollBarPolicy |= 2;

									// The owner must be a Frame or a Dialog; any other owner makes
									// the cast throw, and the catch below logs that.
									final ReportFrame reportFrame = 
											owner instanceof Frame ?
											new ReportFrame((Frame) owner,     
											frameTitle, 
											report, scrollBarPolicy) :
											new ReportFrame((Dialog) owner,    	
									frameTitle, 
									report, scrollBarPolicy);

									reportFrame.setWaitForClose(false);
									reportFrame.setResizable(true);

									reportFrame.setVisible(true);
								}
								catch (Exception ssu)
 								{
									Log.warn("Could not display verification report: " + ssu);
 								}
							};
							
						SwingUtilities.invokeLater(reportRunner);
				    }						 
					catch (Exception e)
					{
						Log.exception(e);
						controller.getDialogFactory()
								.createMessage(getOwnerWindow(), 
						getString(90000060) + e.getMessage())
								.setVisible(true);

						setDefaultButton(saveButton);
					}
				}
			}
		}
 	}
	
	/**
	 * The check runs on a separate daemon thread, so the calling thread is not blocked.
	 */
	private final void checkCertificate()
	{	
		(new CertificateCheckThread()).start();
	}

	/////////////////////////////////////////////
	
	private final void setDetailsVisible(boolean visible)
	{
		// visible is !hidden from updateContent. Rows tied to options also require their setting
		// flag, and signatureNameLabel follows the document-button setting.
		statusHeader.setVisible(visible);
		
 		documentButton.setVisible(showDocumentButton && visible);
 		
 		signatureButton.setVisible(visible);
		
		certDetailsButton.setVisible(hasCertDetails && visible);
		
		ocspButton.setVisible(showOcspButton && visible); 
		
		statusLabel.setVisible(visible);

		signButton.setVisible(visible && 
				(getHost() instanceof SigningDialog));

		signedByLabel.setVisible(visible);
		signerNameLabel.setVisible(visible);
		signerNameSuffixLabel.setVisible(visible);
		signingTimeCaption.setVisible(visible);
		signingTimeLabel.setVisible(visible);
		
		signerListCaption.setVisible(visible);

		detailsButton.setVisible(hasCertDetails && visible);
		saveReportButton.setVisible(hasCertDetails && visible);
		showReportButton.setVisible(hasCertDetails && visible);

 		ocspStatusHeader.setVisible(hasCertDetails && visible);
 		ocspIcon.setVisible(hasCertDetails && visible);
		
		validityLabel.setVisible(visible);
		validityCaption.setVisible(visible);
		
		verifyIcon.setVisible(visible);
		
		timestampHeader.setVisible(showOcspButton && visible);
		timestampIcon.setVisible(showOcspButton && visible);

		signerListScroll.setVisible(visible);
		signerList.setVisible(visible);
		issuerLabel.setVisible(visible);
		issuerCaption.setVisible(visible);
		warningLabel.setVisible(visible);
		documentNameLabel.setVisible(visible);
		signatureNameLabel.setVisible(showDocumentButton && visible);
		extraInfoLabel.setVisible(visible);
		

		pagerPanel.setVisible(visible);
		previousButton.setVisible(visible); 
		nextButton.setVisible(visible);
		pageCaption.setVisible(visible);
		ofCaption.setVisible(visible);
		pageCountLabel.setVisible(visible);
		pageField.setVisible(visible);
		firstButton.setVisible(visible);
		lastButton.setVisible(visible);

		// Enabling depends only on the current index. With 3 documents, index 0 disables first and
		// previous and enables next and last, while index 2 enables only first and previous. The
		// overview index -1 also disables first and previous.
		DocumentModel document = getDocument();
		int offset = document.getCurrentIndex();
		
		firstButton.setEnabled(offset > 0);    
		previousButton.setEnabled(offset > 0);
		
		lastButton.setEnabled(offset < document.getDocumentCount() - 1); 
		nextButton.setEnabled(offset < document.getDocumentCount() - 1);
		
		// The overview widgets are shown exactly when the details are not.
		backToListButton.setVisible(!visible);
		
		noSelectionCaption.setVisible(!visible);
		noSelectionLabel.setVisible(!visible);
	}
	
	/////////////////////////////////////////////
	
	class VerificationThread extends Thread
	{		
		/**
		 * Runs off the event thread: it completes verification in the model and, in the paged
		 * layout, closes the documents.
		 */
		@Override
		public void run()
		{	
			getDocument().completeVerification();

			if (!compactLayout)
			{
				getDocument().closeDocuments();
			}
		}
	}
	
	class ButtonListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			Object source = e.getSource();
			
			// Dispatches on the identity of the source. previous and next move one index, last
			// goes to the final document, and the page field parses its text. firstButton opens
			// the overview at -1, backToListButton opens entry 0, and reportButton moves to the
			// next signer.
			if (source == documentButton)
				SignatureDetailsPanel.this.showDocumentDialog();
			
			else if (source == signatureButton)
				SignatureDetailsPanel.this.showSignatureInfo();

			else if (source == saveButton)
				SignatureDetailsPanel.this.onSaveOrNext(); 

			else if (source == certDetailsButton)
				SignatureDetailsPanel.this.saveSignature();

			else if (source == ocspButton)
				SignatureDetailsPanel.this.checkCertificate();
		
			else if (source == detailsButton)
				SignatureDetailsPanel.this.showVerifyDetail();

			else if (source == saveReportButton)
				SignatureDetailsPanel.this.saveReports(false);

			else if (source == showReportButton)
				SignatureDetailsPanel.this.showReportWindow();
			
			else if (source == signButton)
				SignatureDetailsPanel.this.signDocument();

			else if (source == previousButton)
				SignatureDetailsPanel.this.gotoIndex(
						SignatureDetailsPanel.this.getDocument().getCurrentIndex() - 1);

			else if (source == nextButton)
				SignatureDetailsPanel.this.gotoIndex(
						SignatureDetailsPanel.this.getDocument().getCurrentIndex() + 1);
 
			else if (source == pageField)
 				SignatureDetailsPanel.this.gotoPageFromField(
							SignatureDetailsPanel.this.pageField.getText());

			else if (source == lastButton)
				SignatureDetailsPanel.this.gotoIndex(
						SignatureDetailsPanel.this.getDocument().getDocumentCount() - 1);

			else if (source == firstButton)
				SignatureDetailsPanel.this.gotoIndex(-1);
			
			else if (source == backToListButton)
				SignatureDetailsPanel.this.gotoIndex(0);
			
			else if (source == reportButton)
 				SignatureDetailsPanel.this.showSigner();
		}		
	}
	
	/**
	 * Chooses which certificate dialog to open, working off the event thread.
	 */
	private class CertificateCheckThread extends Thread
	{
		public CertificateCheckThread()
		{
			// A daemon thread, so an unfinished check does not keep the JVM running.
			this.setDaemon(true);
		}
		
		@Override
		public void run()
		{
			try
			{
				DocumentModel document = getDocument();
				
				SignatureContainer holder = document.getSignatureContainer();
				
				int signer = 
		    	document.getSignerIndex();
				
				// Without a container, the OCSP dialog needs an external certificate or a raw
				// signature; with neither, only an error is logged. If the container has issuer
				// certificates for the signer, the selection dialog opens; otherwise the OCSP
				// dialog opens directly.
				if (null == holder)
				{
					// Certificate check possible?
					if (null == document.getExternalCertificates() &&
						null == document.getRawSignature())
					{
						Log.error("Error: Missing signature object or certificate or timestamp.");
					}
					else		
						showDialog("DlgOCSP");
				}
				else if (holder.getIssuerCertificates(signerCertificate, signer).hasMoreElements())
				{
					showDialog("DlgSelectCert");
				}
				else
				{
					showDialog("DlgOCSP");
				}
			}
			catch (Exception e)
			{
				Log.exception(e);
				// The message is posted to the event dispatch thread because this code runs on the
				// check thread.
				SwingUtilities.invokeLater(() -> {
					controller.getDialogFactory()
							.createMessage(getOwnerWindow(), 
									getString(90000018) + e.getMessage())
							.setVisible(true);

					setDefaultButton(saveButton);
				});
		    }
 		}
	}
}
