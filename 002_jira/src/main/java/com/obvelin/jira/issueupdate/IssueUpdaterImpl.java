/*
 * Validates edits to an existing issue for a user and then applies them, touching only the fields
 * named in the input. validateUpdate checks the id, loads the issue through JiraHelper2 and checks
 * edit permission. It then builds a new mutable issue and runs applyUpdate against the user's edit
 * screen. There, populateFields copies and validates the input field by field, and only if no
 * error arose does applyFieldValues write the values onto that issue. The UpdateValidationResult
 * carries either that issue or null, together with the errors, and performUpdate hands it to the
 * issue service.
 */
package com.obvelin.jira.issueupdate;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueInputParametersImpl;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.OperationContext;
import com.atlassian.jira.issue.customfields.OperationContextImpl;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderTab;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.issue.search.constants.SystemSearchConstants;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.web.bean.I18nBean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.stereotype.Service;

import com.obvelin.jira.model.Issue2;
import com.obvelin.jira.model.UserContext;
import com.obvelin.jira.greenhopper.JiraHelper2;

@Service
public class IssueUpdaterImpl implements IssueUpdater {
	final IssueFactory issueFactory;
	final FieldManager fieldManager;
	final FieldScreenRendererFactory fieldScreenRendererFactory;
	/**
	 * Decides whether a custom field applies to a given issue at all; see isRelevant.
	 */
	final FieldConfigSchemeManager fieldConfigSchemeManager;

	/**
	 * Every component is fetched from ComponentAccessor once, at construction, and reused for
	 * every update.
	 */
	public IssueUpdaterImpl() {
		issueFactory = ComponentAccessor.getIssueFactory();
		fieldManager = ComponentAccessor.getFieldManager();
		fieldScreenRendererFactory = ComponentAccessor
				.getFieldScreenRendererFactory();
		fieldConfigSchemeManager = (FieldConfigSchemeManager) ComponentAccessor
				.getComponentOfType(FieldConfigSchemeManager.class);
	}

	/**
	 * Hands the validation result to the issue service, acting as the user unwrapped from the
	 * context, so validateUpdate must be called first to build that result.
	 */
	public IssueService.IssueResult performUpdate(UserContext userContext,
			IssueService.UpdateValidationResult result) {
		return ComponentAccessor.getIssueService().update(
				(User) userContext.unwrap(User.class), result);
	}

    public IssueService.UpdateValidationResult validateUpdate(UserContext userContext,
			Long issueId, IssueInputParametersImpl params) {
		if (params == null)
			throw new IllegalArgumentException(
					"You must provide a non-null issueInputParameters to update an issue.");

		// Forces partial-update mode: populateFields and applyFieldValues both skip fields absent
		// from params, so those fields keep their current values. This changes the caller's params
		// object.
		params.setRetainExistingValuesWhenParameterNotProvided(true);

		final I18nHelper i18n = createI18nHelper(userContext);

		final SimpleErrorCollection errors = new SimpleErrorCollection();

		// The field values are copied before any check, so even early error results carry them;
		// the fields then populate this copy, not the holder inside params.
		Map<String, Object> fields = getFieldValues(params);

		if (issueId == null) {
			errors.addErrorMessage(i18n
					.getText("issue.service.update.issue.is.null"));
			return new IssueService.UpdateValidationResult(null, errors, fields);
		}
		Issue2 issue = JiraHelper2.getIssue(issueId);
		// An unknown issue reports the same message as a null id.
		if (issue == null) {
			errors.addErrorMessage(i18n
					.getText("issue.service.update.issue.is.null"));
			return new IssueService.UpdateValidationResult(null, errors, fields);
		}
		if (!checkEditPermission(userContext, issue, i18n, errors))
			return new IssueService.UpdateValidationResult(null, errors, fields);

		// Update errors are collected apart from the others so that any of them nulls the issue in
		// the result, while they are still merged into the returned errors.
		final SimpleErrorCollection updateErrors = new SimpleErrorCollection();
		// Edits go to a new MutableIssue built by the issue factory, not to the object JiraHelper2
		// returned.
		final MutableIssue originalIssue = loadIssue(issue);

		// The true flag makes applyFieldValues always run the comment field update; the same
		// edit-screen renderer serves both validation and applying.
		MutableIssue updatedIssue = applyUpdate((User) userContext
				.unwrap(User.class), originalIssue, params, fields, updateErrors,
				i18n, getEditScreenRenderer(userContext, issue), true);
		if (updateErrors.hasAnyErrors()) {
			updatedIssue = null;
			errors.addErrorCollection(updateErrors);
		}

		return new IssueService.UpdateValidationResult(updatedIssue, errors, fields);
	}

	/**
	 * Errors from populateFields are first gathered in tempErrors. Any error returns null and
	 * skips applying values; with no error, the given issue is changed in place and returned.
	 */
	MutableIssue applyUpdate(User currentUser, MutableIssue issue,
			IssueInputParameters oldIssueInputParameters,
			Map<String, Object> fields, SimpleErrorCollection errors,
			I18nHelper i18n, FieldScreenRenderer fieldScreenRenderer,
			boolean fieldsAreDirty) {
		// The operation context shares the fields map that populateFromParams fills, so validators
		// see the submitted values.
		OperationContext context = new OperationContextImpl(
				IssueOperations.EDIT_ISSUE_OPERATION, fields);

		final SimpleErrorCollection tempErrors = new SimpleErrorCollection();
		populateFields(currentUser, issue, oldIssueInputParameters, fields,
				context, tempErrors, i18n, fieldScreenRenderer);
		if (tempErrors.hasAnyErrors()) {
			issue = null;
			errors.addErrorCollection(tempErrors);
		} else {
			applyFieldValues(fieldScreenRenderer, issue, currentUser, fields,
					fieldsAreDirty, oldIssueInputParameters);
		}
		return issue;
	}

	/**
	 * Copies the input into the fields map and validates it one field at a time, collecting every
	 * error instead of stopping at the first.
	 */
	void populateFields(User currentUser, MutableIssue issue,
			IssueInputParameters oldIssueInputParameters,
			Map<String, Object> fields, OperationContext context,
			SimpleErrorCollection tempErrors, I18nHelper i18n,
			FieldScreenRenderer fieldScreenRenderer) {
		// The comment is handled only when a comment value was given, and it uses the layout item
		// from the view screen rather than the edit screen.
		if (oldIssueInputParameters.getCommentValue() != null) {
			OrderableField field = (OrderableField) fieldManager
					.getField(SystemSearchConstants.forComments().getFieldId());
			field.populateFromParams(fields, oldIssueInputParameters
					.getActionParameters());
			field.validateParams(context, tempErrors, i18n, issue,
					getRenderLayoutItem(currentUser, issue, field));
		}

		boolean fixedFields = oldIssueInputParameters
				.retainExistingValuesWhenParameterNotProvided();

		// Custom fields with no config for this issue are skipped, and in partial mode so is any
		// field not named in the input; for example, a params object holding only summary
		// validates summary alone.
		for (OrderableField orderableField : fieldManager.getOrderableFields()) {
			if (!isRelevant(issue, orderableField)) {
				continue;
			}
			if (fixedFields
					&& !oldIssueInputParameters
							.isFieldPresent(orderableField.getId()))
				continue;

			// The true flag falls back to a default layout item for a field not visible on the
			// edit screen; for a custom field that default is still null.
			FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem = findRenderItem(
					issue, orderableField, fieldScreenRenderer, true);

			orderableField.populateFromParams(fields, oldIssueInputParameters
					.getActionParameters());
			orderableField.validateParams(context, tempErrors, i18n, issue,
					fieldScreenRenderLayoutItem);
		}
	}

	/**
	 * Writes the validated values onto the issue using the same skip rules as populateFields, so
	 * only fields that were validated are updated. Here the layout item has no default, so a field
	 * not visible on the edit screen gets a null item.
	 */
	void applyFieldValues(FieldScreenRenderer fieldScreenRenderer,
			MutableIssue issue, User currentUser,
			Map<String, Object> modifiedFieldValuesHolder, boolean eventDirty,
			IssueInputParameters oldIssueInputParameters) {

		// The comment update runs before the other fields whether or not a comment value was
		// given.
		if (eventDirty)
			updateCommentField(issue, currentUser, modifiedFieldValuesHolder);

		for (OrderableField orderableField : fieldManager.getOrderableFields()) {
			if (!isRelevant(issue, orderableField)) {
				continue;
			}
			if (oldIssueInputParameters.retainExistingValuesWhenParameterNotProvided()
					&& !oldIssueInputParameters
							.isFieldPresent(orderableField.getId()))
				continue;
			orderableField.updateIssue(findFieldLayoutItem(issue,
					orderableField, fieldScreenRenderer), issue,
					modifiedFieldValuesHolder);
		}
	}

	/**
	 * A field that is not a custom field is always relevant; a custom field is relevant only if
	 * the scheme manager finds a config for it on this issue.
	 */
	private boolean isRelevant(MutableIssue issue, OrderableField orderableField) {
		if (orderableField instanceof CustomField) {
			CustomField customField = (CustomField) orderableField;
			FieldConfig relevantConfig = fieldConfigSchemeManager
					.getRelevantConfig(issue, customField);
			if (relevantConfig == null)
				return false;
		}
		return true;
	}

	/**
	 * Walks the tabs in order and returns the first visible layout item holding the field, so a
	 * field that isShow hides counts as not on the screen.
	 */
	private FieldScreenRenderLayoutItem findRenderItem(MutableIssue issue,
			OrderableField orderableField, FieldScreenRenderer fieldScreenRenderer,
			boolean isDefaultNeeded) {
		for (Iterator<FieldScreenRenderTab> iterator = fieldScreenRenderer
				.getFieldScreenRenderTabs().iterator(); iterator.hasNext();) {
			FieldScreenRenderTab fieldScreenRenderTab = iterator.next();
			for (FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem : fieldScreenRenderTab
					.getFieldScreenRenderLayoutItemsForProcessing()) {
				if (!fieldScreenRenderLayoutItem.isShow(issue))
					continue;
				if (orderableField.equals(fieldScreenRenderLayoutItem
						.getOrderableField()))
					return fieldScreenRenderLayoutItem;
			}
		}
		if (isDefaultNeeded)
			return createDefaultRenderItem(orderableField);
		return null;
	}

	// Only system fields get a default layout item; custom fields get none
	private FieldScreenRenderLayoutItem createDefaultRenderItem(
			OrderableField orderableField) {
		DefaultRenderLayoutItem defaultRenderLayoutItem = null;
		boolean isDefault = !(orderableField instanceof CustomField);
		if (isDefault) {
			defaultRenderLayoutItem = new DefaultRenderLayoutItem();
		}
		return defaultRenderLayoutItem;
	}

	/**
	 * Returns null when the field has no visible item on the screen.
	 */
	private FieldLayoutItem findFieldLayoutItem(MutableIssue issue,
			OrderableField orderableField, FieldScreenRenderer fieldScreenRenderer) {
		FieldScreenRenderLayoutItem item = findRenderItem(issue,
				orderableField, fieldScreenRenderer, false);
		if (item != null)
			return item.getFieldLayoutItem();
		return null;
	}

	/**
	 * Messages are resolved for the user unwrapped from the context.
	 */
	I18nHelper createI18nHelper(UserContext userContext) {
		return new I18nBean((User) userContext.unwrap(User.class));
	}

	/**
	 * A copy of the params holder, so values that fields add later never reach params itself.
	 */
	Map<String, Object> getFieldValues(IssueInputParameters params) {
		final Map<String, Object> fields = new HashMap<String, Object>();
		fields.putAll(params.getFieldValuesHolder());
		return fields;
	}

	/**
	 * When Issue2.canEdit refuses the user, adds the no-permission message with reason FORBIDDEN
	 * and returns false.
	 */
	boolean checkEditPermission(UserContext userContext, Issue2 issue,
			I18nHelper i18n, SimpleErrorCollection errors) {
		boolean hasPermission = issue.canEdit(userContext);
		if (!hasPermission) {
			String errorMessage = i18n
					.getText("editissue.error.no.edit.permission");
			errors.addErrorMessage(errorMessage, ErrorCollection.Reason.FORBIDDEN);
		}
		return hasPermission;
	}

	MutableIssue loadIssue(Issue2 issue) {
		MutableIssue originalIssue = (MutableIssue) issue.unwrap(MutableIssue.class);
		return issueFactory.getIssue(originalIssue.getGenericValue());
	}

	/**
	 * Builds a renderer for the view operation, not the edit one, and returns that screen's item
	 * for the field; only the comment field uses it.
	 */
	FieldScreenRenderLayoutItem getRenderLayoutItem(User currentUser,
			Issue issue, OrderableField orderableField) {
		FieldScreenRenderer fieldScreenRenderer = fieldScreenRendererFactory
				.getFieldScreenRenderer(currentUser, issue,
						IssueOperations.VIEW_ISSUE_OPERATION,
						false);
		return fieldScreenRenderer.getFieldScreenRenderLayoutItem(orderableField);
	}

	void updateCommentField(MutableIssue issue, User currentUser,
			Map<String, Object> modifiedFields) {
		OrderableField field = (OrderableField) fieldManager
				.getField(SystemSearchConstants.forComments().getFieldId());
		FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem = getRenderLayoutItem(
				currentUser, issue, field);
		field.updateIssue(fieldScreenRenderLayoutItem.getFieldLayoutItem(), issue,
				modifiedFields);
	}

	/**
	 * Builds the edit-screen renderer for this user and issue; validateUpdate builds it once and
	 * shares it between validation and applying.
	 */
	FieldScreenRenderer getEditScreenRenderer(UserContext userContext,
			Issue2 source) {
		Issue issue = (Issue) source.unwrap(Issue.class);
		return fieldScreenRendererFactory.getFieldScreenRenderer(
				(User) userContext.unwrap(User.class), issue,
				IssueOperations.EDIT_ISSUE_OPERATION, false);
	}

}
