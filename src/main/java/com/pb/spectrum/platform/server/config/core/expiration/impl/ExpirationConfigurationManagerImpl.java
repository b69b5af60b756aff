/*
 * Holds the global expiration-notice settings, builds trees of expiration entries from licensed
 * modules and from runtime data providers, and keeps per-resource expiration overrides in a store.
 * All global settings live in one shared definition object. Its getters fill in defaults for a
 * blank template or a non-positive day count. The enabled and days setters push a new default onto
 * every stored override that still matched the old one, but only after start has set the
 * initialized flag. checkExpiration gathers all module and runtime entries, lets the dispatcher
 * pick the records that need notice, and sends a notice only when some record comes back.
 */
package com.pb.spectrum.platform.server.config.core.expiration.impl;

import com.g1.dcg.component.ExpirationInfo;
import com.g1.dcg.manager.PersistentAttribute;
import com.g1.dcg.manager.PersistentManager;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfiguration;
import com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfigurationException;
import com.pb.spectrum.platform.server.config.api.license.ExpirationRestriction;
import com.pb.spectrum.platform.server.config.api.license.Feature;
import com.pb.spectrum.platform.server.config.api.license.License;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.license.Mode;
import com.pb.spectrum.platform.server.config.api.license.Module;
import com.pb.spectrum.platform.server.config.api.license.Restriction;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.distributed.DistributedMethod;
import com.pb.spectrum.platform.server.config.core.expiration.ExpirationConfigurationManager;
import com.pb.spectrum.platform.server.config.core.expiration.ExpirationConfigurationStore;
import com.pb.spectrum.platform.server.config.core.expiration.ExpirationNotificationDefinition;
import com.pb.spectrum.platform.server.config.core.expiration.ExpirationNotificationDispatcher;
import com.pb.spectrum.platform.server.runtime.api.expiration.ExpirationRuntimeProvider;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation for the ExpirationConfigurationManager.
 * 
 */

@ManagedResource(objectName = "com.pb.spectrum.platform.config:manager=ExpirationConfigurationManager", description = "Expiration Configuration Manager")
@PersistentManager(persistName = "PersistentExpirationManager")
public class ExpirationConfigurationManagerImpl implements ExpirationConfigurationManager {

	/**
	 * Entries are logged under the interface's name rather than this class's.
	 */
	private static final Log log = LogFactory
			.getLog(ExpirationConfigurationManager.class);

	/**
	 * Default subject, stored into the definition by getSubjectTemplate whenever the saved subject
	 * is null or blank.
	 */
	private static final String SUBJECT_TEMPLATE = "Pitney Bowes Spectrum Technology Platform Expiration Notice";
	/**
	 * Default body, used the same way by getMessageTemplate; its ${...} placeholders are left as
	 * written, since nothing in this class substitutes them.
	 */
	private static final String MESSAGE_TEMPLATE = "This message was sent by Pitney Bowes Spectrum Technology Platform (${Host}) on ${Date}\n\n${ExpirationNoticeInfo}\n\n";

	private LicenseConfigurationProvider licenseConfigProvider;
	private ExpirationRuntimeProvider expirationRuntimeProvider;
	private ExpirationNotificationDispatcher notificationDispatcher;
	private AclConfigurationManager aclConfigurationManager;

	/**
	 * Shared state for every attribute getter and setter below; checkExpiration hands this same
	 * object to the dispatcher.
	 */
	private ExpirationNotificationDefinition definition = new ExpirationNotificationDefinition();
	private ExpirationConfigurationStore expirationConfigurationStore;
	/**
	 * While false, setEnabled and setDaysToExpire only change the definition and leave the stored
	 * overrides alone.
	 */
	private boolean initialized = false;

	public void setExpirationConfigurationStore(
			ExpirationConfigurationStore expirationConfigurationStore) {
		// setEnabled and setDaysToExpire read this store once initialized, and the list, get and
		// delete methods read it at any time.
		this.expirationConfigurationStore = expirationConfigurationStore;
	}

	/**
	 * Set's the runtime expiration provider. This represents data provider
	 * components or module providers that participate in the expiration
	 * processing.
	 * 
	 * @param runtimeProvider
	 */
	public void setExpirationRuntimeProvider(
			ExpirationRuntimeProvider runtimeProvider) {
		// Source of the Data branch in the preview trees and of the runtime entries passed to the
		// dispatcher.
		this.expirationRuntimeProvider = runtimeProvider;
	}

	/**
	 * Set's the license configuration provider.
	 * 
	 * @param configProvider
	 */
	public void setLicenseConfigurationProvider(
			LicenseConfigurationProvider configProvider) {
		// getLicExpirations reads the license from this provider to build the Modules branch.
		this.licenseConfigProvider = configProvider;
	}

	/**
	 * Set's the expiration notification dispatcher. This component sends the
	 * expiration notification.
	 * 
	 * @param dispatcher
	 */
	public void setExpirationNotificationDispatcher(
			ExpirationNotificationDispatcher dispatcher) {
		// checkExpiration uses the dispatcher twice: first to pick the records needing notice,
		// then to send them.
		this.notificationDispatcher = dispatcher;
	}

	/**
	 * Sets the acl config manager.
	 * 
	 * @param configMgr
	 */
	public void setAclConfigurationManager(AclConfigurationManager configMgr) {
		// start registers the expiration configuration type with this manager, so it has to be set
		// before start runs.
		this.aclConfigurationManager = configMgr;
	}

	/**
	 * The type name registered here is the one named in every PreAuthorize check on the attribute
	 * methods below.
	 */
	@SystemMethod
	public void start() throws Exception {

		// Defaults are filled before the flag is raised, so filling them never triggers
		// propagation to stored overrides.
		initDefinition();

		// now OK to accept settings from the outside
		this.initialized = true;

		// register type for expiration config
		this.aclConfigurationManager.registerType(
				"Platform.System Expiration Configuration", 3,
				true);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.pb.spectrum.platform.server.config.core.expiration.ExpirationConfigurationManager
	 * #previewExpirations()
	 */
	@Override
	@ManagedOperation
	public ExpirationInfo previewExpirations() {
		// Uses the configured warning period (30 when unset) and drops entries that are okay.
		return collectExpirationDates(getDaysToExpire(), true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.pb.spectrum.platform.server.config.core.expiration.ExpirationConfigurationManager
	 * #previewExpirations(int)
	 */
	@Override
	@ManagedOperation
	public ExpirationInfo previewExpirations(int daysToExpire) {
		// Same as the no-argument preview, but with a caller-supplied warning period.
		return collectExpirationDates(daysToExpire, true);
	}

	/**
	 * Keeps okay entries, so the tree lists every module and data entry and not only those near
	 * expiry.
	 */
	@Override
	@ManagedOperation
	public ExpirationInfo previewDataAndModules() {
		// don't remove okay
		return collectExpirationDates(getDaysToExpire(), false);
	}

	/**
	 * Builds only the Data branch; the root is still checked against the configured period.
	 */
	@Override
	@ManagedOperation
	public ExpirationInfo previewDataExpirations() {
		// don't remove okay
		return collectDataExpirations(getDaysToExpire(), false);
	}

	/**
	 * Builds only the Modules branch, and unlike the other collectors it does not run check on the
	 * root.
	 */
	@Override
	@ManagedOperation
	public ExpirationInfo previewModuleExpirations() {
		// don't remove okay
		return collectModuleExpirations(getDaysToExpire(), false);
	}

	@Override
	@ManagedOperation
	public ExpirationInfo getDataExpirationInfo(int daysToExpire) {
		// The public variant always asks the provider to drop okay entries.
		return getDataExpirationInfo(daysToExpire, true);
	}

	private ExpirationInfo getDataExpirationInfo(int daysToExpire,
			boolean removeOkey) {
		// Each entry from the runtime provider is attached under one Data parent; removeOkey is
		// passed straight to the provider, so filtering happens there.
		ExpirationInfo runtimeExp = new ExpirationInfo("Data", null,
				daysToExpire);
		for (ExpirationInfo info : expirationRuntimeProvider
				.getRuntimeExpirationInfo(daysToExpire, removeOkey))
			runtimeExp.add(info);
		return runtimeExp;
	}

	@Override
	@ManagedOperation
	public ExpirationInfo getModuleExpirationInfo(int daysToExpire) {
		return getModuleExpirationInfo(daysToExpire, true);
	}

	private ExpirationInfo getModuleExpirationInfo(int daysToExpire,
			boolean removeOkey) {
		// Each module tree from getLicExpirations goes under one Modules parent; okay entries were
		// already pruned per module when removeOkey is true.
		ExpirationInfo licenseExp = new ExpirationInfo("Modules", null,
				daysToExpire);
		for (ExpirationInfo info : getLicExpirations(daysToExpire, removeOkey))
			licenseExp.add(info);
		return licenseExp;
	}

	@Override
	@ManagedAttribute
	@PersistentAttribute
	@PreAuthorize("hasDefaultPermission('Platform.System Expiration Configuration', 'READ')")
	public boolean getEnabled() {
		// Unlike the other getters, no default is filled in here.
		return this.definition.isEnabled();
	}

	@Override
	@ManagedAttribute
	@PersistentAttribute
	@DistributedMethod
	@PreAuthorize("hasDefaultPermission('Platform.System Expiration Configuration', 'WRITE')")
	public void setEnabled(boolean enabled)
			throws ExpirationConfigurationException {
		// The old value is captured first, so overrides that merely followed the default can be
		// found. Example: switching true to false rewrites every override with sendNotification
		// true to false, while overrides already false are left alone.
		boolean oldValue = this.definition.isEnabled();
		this.definition.setEnabled(enabled);
		if (this.initialized) {
			// automatically set all the resources that have the same setting as
			// the default
			Collection<ExpirationConfiguration> expities = this.expirationConfigurationStore
					.listAll();
			for (ExpirationConfiguration config : expities) {
				// Overrides whose value differs from the old default were set on purpose and keep
				// their value.
				if (config.getSendNotification() == oldValue) {
					config.setSendNotification(enabled);
					// need to backpropagate
					updateExpirationConfiguration(config);
				}
			}
		}
	}

	@Override
	@PreAuthorize("hasDefaultPermission('Platform.System Expiration Configuration', 'READ')")
	public List<String> getDestinations() {
		// Returns the definition's list as it is held.
		return this.definition.getDestinations();
	}

	@ManagedAttribute
	@PersistentAttribute
	@PreAuthorize("hasDefaultPermission('Platform.System Expiration Configuration', 'READ')")
	public String getDestinationsString() {
		// String form of the destinations, the form exposed as a managed and persistent attribute.
		return this.definition.getDestinationsString();
	}

	@Override
	@PreAuthorize("hasDefaultPermission('Platform.System Expiration Configuration', 'WRITE')")
	public void setDestinations(List<String> destinations) {
		this.definition.setDestinations(destinations);
		// Routes the list's string form back through setDestinationsString, so the string
		// attribute matches the list just set.
		setDestinationsString(this.definition.getDestinationsString());
	}

	@ManagedAttribute
	@PersistentAttribute
	@DistributedMethod
	@PreAuthorize("hasDefaultPermission('Platform.System Expiration Configuration', 'WRITE')")
	public void setDestinationsString(String destinationsString) {
		// Stored as given; the definition owns how it maps to the list form.
		this.definition.setDestinationsString(destinationsString);
	}

	@ManagedAttribute
	@PersistentAttribute
	@PreAuthorize("hasDefaultPermission('Platform.System Expiration Configuration', 'READ')")
	public String getMessageTemplate() {
		// A null or whitespace-only template is replaced by the default and saved, so a read can
		// change the definition.
		if (this.definition.getMessageTemplate() == null
				|| definition.getMessageTemplate().trim().length() == 0)
			this.definition.setMessageTemplate(MESSAGE_TEMPLATE);
		return this.definition.getMessageTemplate();
	}

	@ManagedAttribute
	@PersistentAttribute
	@DistributedMethod
	@PreAuthorize("hasDefaultPermission('Platform.System Expiration Configuration', 'WRITE')")
	public void setMessageTemplate(String messageTemplate) {
		// Stored as given; a blank value is replaced by the default on the next read.
		this.definition.setMessageTemplate(messageTemplate);
	}

	@ManagedAttribute
	@PersistentAttribute
	@PreAuthorize("hasDefaultPermission('Platform.System Expiration Configuration', 'READ')")
	public String getSubjectTemplate() {
		// Same fallback as the message template, using the default subject.
		if (this.definition.getSubjectTemplate() == null
				|| definition.getSubjectTemplate().trim().length() == 0)
			this.definition.setSubjectTemplate(SUBJECT_TEMPLATE);
		return this.definition.getSubjectTemplate();
	}

	@ManagedAttribute
	@PersistentAttribute
	@DistributedMethod
	@PreAuthorize("hasDefaultPermission('Platform.System Expiration Configuration', 'WRITE')")
	public void setSubjectTemplate(String subjectTemplate) {
		// Stored as given; a blank value is replaced by the default on the next read.
		this.definition.setSubjectTemplate(subjectTemplate);
	}

	@Override
	@ManagedAttribute
	@PersistentAttribute
	@PreAuthorize("hasDefaultPermission('Platform.System Expiration Configuration', 'READ')")
	public int getDaysToExpire() {
		// Zero or negative values fall back to 30 and are saved; for example, a stored -5 makes
		// this return 30 from then on.
		if (this.definition.getDaysToExpire() <= 0)
			this.definition.setDaysToExpire(30);
		return this.definition.getDaysToExpire();
	}

	@Override
	@ManagedAttribute
	@PersistentAttribute
	@DistributedMethod
	@PreAuthorize("hasDefaultPermission('Platform.System Expiration Configuration', 'WRITE')")
	public void setDaysToExpire(int daysToExpire)
			throws ExpirationConfigurationException {
		// The old value is read raw from the definition, not through getDaysToExpire, so an unset
		// 0 is matched as 0. Example: changing 30 to 45 rewrites overrides whose warning period is
		// 30, while one set to 60 is untouched.
		int oldValue = this.definition.getDaysToExpire();
		this.definition.setDaysToExpire(daysToExpire);
		if (this.initialized) {
			// automatically set all the resources that have the same setting as
			// the default
			Collection<ExpirationConfiguration> expities = this.expirationConfigurationStore
					.listAll();
			for (ExpirationConfiguration config : expities) {
				// Each matching override is written back through the store one at a time.
				if (config.getWarningPeriod() == oldValue) {
					config.setWarningPeriod(daysToExpire);
					// need to backpropagate
					updateExpirationConfiguration(config);
				}
			}
		}
	}

	@Override
	@ManagedOperation
	public void checkExpiration() throws ExpirationConfigurationException {
		if (log.isDebugEnabled())
			log.debug("Expiration check invoked at "
					+ Calendar.getInstance().getTime().toString());
		// An unlimited period with okay entries kept collects every module. The dispatcher then
		// decides what needs notice from the definition and the stored overrides.
		Collection<ExpirationInfo> lic = getLicExpirations(Integer.MAX_VALUE,
				false);
		// The one-argument provider call is used here, not the removeOkey overload the previews
		// use.
		Collection<ExpirationInfo> runtime = this.expirationRuntimeProvider
				.getRuntimeExpirationInfo(Integer.MAX_VALUE);

		initDefinition();
		ExpirationRecords records = this.notificationDispatcher
				.checkExpiration(definition, lic, runtime,
						listExpirationConfigurations());

		// Nothing is sent when records is null or when both the license and runtime lists are null
		// or empty; otherwise the notice is stamped with the current time.
		if (records != null
				&& ((records.getLicenseRecords() != null && records
						.getLicenseRecords().size() > 0) || (records
						.getRuntimeRecords() != null && records
						.getRuntimeRecords().size() > 0)))
			notificationDispatcher
					.sendNotification(definition, new Date(), records);
	}

	/**
	 * Runs the expiration check as a system method.
	 * 
	 * @throws ExpirationConfigurationException
	 */
	@SystemMethod
	public void checkExpirationAsSystem()
			throws ExpirationConfigurationException {
		// Delegates unchanged, so both entry points run the same check and send logic.
		checkExpiration();
	}

	/**
	 * Initialize the notification defaults based on the settings.
	 */
	@SystemMethod
	private void initDefinition() {
		// Each getter replaces a missing value with its default and stores it: 30 days, and the
		// subject and message templates. checkExpiration runs it again before each notice, as a
		// setter may have stored a blank or 0 since.
		definition.setDaysToExpire(getDaysToExpire());
		definition.setEnabled(getEnabled());
		definition.setMessageTemplate(getMessageTemplate());
		definition.setSubjectTemplate(getSubjectTemplate());
	}

	/**
	 * Collect the expiration information
	 * 
	 * @param daysToExpire
	 *            warning period in days
	 * @param removeOkey
	 *            whether to drop entries that are okay
	 * @return collected expiration information
	 */
	@SystemMethod
	private ExpirationInfo collectExpirationDates(int daysToExpire,
			boolean removeOkey) {
		// The root holds the Modules branch, pruned again here when removeOkey is true, and the
		// Data branch, which the provider has already filtered.
		ExpirationInfo expirationInfo = new ExpirationInfo(
				"Expiration Information");

		// this gives us a raw tree, decorated with okay or approaching
		ExpirationInfo licenseExp = getModuleExpirationInfo(daysToExpire,
				removeOkey);
		if (removeOkey)
			expirationInfo.add(licenseExp.removeOkay());
		else
			expirationInfo.add(licenseExp);

		ExpirationInfo runtimeExp = getDataExpirationInfo(daysToExpire,
				removeOkey);
		expirationInfo.add(runtimeExp);

		// check runs on the whole tree only after both branches are attached.
		expirationInfo.check(daysToExpire);

		return expirationInfo;
	}

	private ExpirationInfo collectDataExpirations(int daysToExpire,
			boolean removeOkey) {
		// Same root label as the full collector, but only the Data branch is attached.
		ExpirationInfo expirationInfo = new ExpirationInfo(
				"Expiration Information");

		ExpirationInfo runtimeExp = getDataExpirationInfo(daysToExpire,
				removeOkey);
		expirationInfo.add(runtimeExp);

		expirationInfo.check(daysToExpire);

		return expirationInfo;
	}

	private ExpirationInfo collectModuleExpirations(int daysToExpire,
			boolean removeOkey) {
		// This root gets the Modules branch only and is returned without a check call.
		ExpirationInfo expirationInfo = new ExpirationInfo(
				"Expiration Information");

		// this gives us a raw tree, decorated with okay or approaching
		ExpirationInfo licenseExp = getModuleExpirationInfo(daysToExpire,
				removeOkey);
		if (removeOkey)
			expirationInfo.add(licenseExp.removeOkay());
		else
			expirationInfo.add(licenseExp);

		return expirationInfo;
	}

	private Collection<ExpirationInfo> getLicExpirations(int daysToExpire,
			boolean removeOkay) {

		// A TreeSet keeps modules in ExpirationInfo's natural order and treats two modules that
		// compare equal as one entry.
		Set<ExpirationInfo> licenseExp = new TreeSet<ExpirationInfo>();

		License license = null;
		// If the license cannot be read, the exception is dropped and the method returns an empty
		// set.
		try {
			license = this.licenseConfigProvider.getLicense();
		} catch (LicenseConfigurationException e) {
		}
		if (license != null)
			for (Module module : license.getModules()) {
				// Builds a module, feature and mode tree in which every node carries the same
				// warning period.
				ExpirationInfo moduleInfo = new ExpirationInfo(
						module.getName(), null, daysToExpire);
				for (Feature feature : module.getFeatures()) {
					ExpirationInfo featureInfo = new ExpirationInfo(
							feature.getName(), null, daysToExpire);
					for (Mode mode : feature.getModes()) {
						ExpirationInfo modeInfo = new ExpirationInfo(
								mode.getName(), null, daysToExpire);
						for (Restriction restriction : mode.getRestrictions()) {
							// Only expiration restrictions set a date, so a mode without one keeps
							// none. If a mode has several, each overwrites the date and the last
							// one wins. For example, a limit of 90 gives a date 90 days after the
							// start date, with any fraction of the limit dropped by the int cast.
							if (restriction instanceof ExpirationRestriction) {
								// expiration date is the start date plus the limit in days
								Calendar exp = Calendar.getInstance();
								exp.setTime(restriction.getStartDate());
								exp.add(Calendar.DAY_OF_YEAR,
										(int) restriction.getLimit());
								modeInfo.setDate(exp.getTime());
								modeInfo.check(daysToExpire);
							}
						}
						featureInfo.add(modeInfo);
					}
					moduleInfo.add(featureInfo);
				}
				// removeOkay may return null, in which case the whole module is left out of the
				// result.
				if (removeOkay)
					moduleInfo = moduleInfo.removeOkay();
				if (moduleInfo != null)
					licenseExp.add(moduleInfo);
			}
		return licenseExp;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.pb.spectrum.platform.server.config.core.expiration.ExpirationConfigurationManager
	 * #deleteExpirationConfiguration(com.pb.spectrum.platform.server.config
	 * .api.resource.ProductResourceIdentifier)
	 */
	@Override
	@Transactional
	public void deleteExpirationConfiguration(
			ProductResourceIdentifier productResourceId) {

		// Deleting an override makes getExpirationConfiguration fall back to the global defaults
		// for that resource.
		expirationConfigurationStore.delete(productResourceId);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.pb.spectrum.platform.server.config.core.expiration.ExpirationConfigurationManager
	 * #setExpirationConfiguration(com.pb.spectrum.platform.server.config.api
	 * .expiration.ExpirationConfiguration)
	 */
	@Override
	@Transactional
	public void setExpirationConfiguration(
			ExpirationConfiguration expirationConfiguration)
			throws ExpirationConfigurationException {

		// Acts as an upsert keyed on the configuration's id: create when the store has no entry,
		// update otherwise.
		ExpirationConfiguration oldExpirationConfiguration = this.expirationConfigurationStore
				.get(expirationConfiguration.getId());
		if (oldExpirationConfiguration == null) {
			expirationConfigurationStore.create(expirationConfiguration);
		} else {
			expirationConfigurationStore.update(expirationConfiguration);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.pb.spectrum.platform.server.config.core.expiration.ExpirationConfigurationManager
	 * #getExpirationConfiguration
	 * (com.pb.spectrum.platform.server.config.api.resource
	 * .ProductResourceIdentifier)
	 */
	@Override
	public ExpirationConfiguration getExpirationConfiguration(
			ProductResourceIdentifier productResourceId)
			throws ExpirationConfigurationException {

		ExpirationConfiguration expirationConfiguration = expirationConfigurationStore
				.get(productResourceId);
		if (expirationConfiguration == null) {
			// real expiration configurations only get created when a user
			// actually changes a setting. that is,
			// it is only the administratively changed settings that we are
			// going to keep.
			expirationConfiguration = new ExpirationConfiguration();
			// This default is not written to the store; it reflects the current global enabled
			// flag and warning period (30 when unset).
			expirationConfiguration.setId(productResourceId);
			expirationConfiguration.setSendNotification(this.getEnabled());
			expirationConfiguration.setWarningPeriod(this.getDaysToExpire());
		}
		return expirationConfiguration;
	}

	public ExpirationConfiguration getExpirationConfiguration(String product,
			String module, String resource)
			throws ExpirationConfigurationException {
		// Unlike the identifier overload, this returns the store's result directly, with no
		// default built when nothing is found.
		return expirationConfigurationStore
				.get(product, module, resource);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.pb.spectrum.platform.server.config.core.expiration.ExpirationConfigurationManager
	 * #listExpirationConfigurations(java.lang.String, java.lang.String)
	 */
	@Override
	public Collection<ExpirationConfiguration> listExpirationConfigurations(
			String product, String module)
			throws ExpirationConfigurationException {
		// Passes straight through to the store's product and module query.
		return expirationConfigurationStore.listByProductAndModule(
				product, module);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.pb.spectrum.platform.server.config.core.expiration.ExpirationConfigurationManager
	 * #listExpirationConfigurations()
	 */
	@Override
	public Collection<ExpirationConfiguration> listExpirationConfigurations()
			throws ExpirationConfigurationException {
		// This full listing is what checkExpiration sends to the dispatcher and what the two
		// propagating setters walk.
		return expirationConfigurationStore.listAll();
	}
	
	/*
	 * This performs the update to the store
	 */
	@Transactional
	private void updateExpirationConfiguration (ExpirationConfiguration config) throws ExpirationConfigurationException {
		// Called only for configurations taken from listAll, so each one already exists in the
		// store.
		this.expirationConfigurationStore.update(config);
	}

}
