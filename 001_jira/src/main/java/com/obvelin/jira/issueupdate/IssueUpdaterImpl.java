/*
 * Validates and applies edits to issues through the platform's field, screen and issue services,
 * starting from a ScheduleItem looked up by issue id. validateUpdate copies the input field
 * values, loads the item, checks isEditableBy and then calls updateIssue, which fills and
 * validates each relevant orderable field plus any comment. Only when no errors were found are the
 * values written into an issue object built from the item; otherwise the result carries a null
 * issue and the collected errors. performUpdate hands a result to IssueService.update for the User
 * adapted from the Issue2 argument. The field managers used throughout are taken from
 * ComponentAccessor once, in the constructor.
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
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.data.ScheduleItem;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class IssueUpdaterImpl implements IssueUpdater {
    final IssueFactory issueFactory;
    final FieldManager fieldManager;
    final FieldScreenRendererFactory fieldScreenRendererFactory;
    final FieldConfigSchemeManager fieldConfigSchemeManager;

    /**
     * Components are fetched from ComponentAccessor here rather than injected, so the platform
     * must be available when the instance is created.
     */
    public IssueUpdaterImpl() {
        issueFactory = ComponentAccessor.getIssueFactory();
        fieldManager = ComponentAccessor.getFieldManager();
        fieldScreenRendererFactory = ComponentAccessor.getFieldScreenRendererFactory();
        fieldConfigSchemeManager = (FieldConfigSchemeManager) ComponentAccessor.getComponentOfType(FieldConfigSchemeManager.class);
    }

    @Override
    public IssueService.IssueResult performUpdate(Issue2 project, IssueService.UpdateValidationResult updateValidationResult) {
        // The issue service is looked up on each call, and the update runs as the User adapted
        // from the Issue2 argument.
        final IssueService issueService = ComponentAccessor.getIssueService();
        return issueService.update((User) project.adapt(User.class), updateValidationResult);
    }

    @Override
    public IssueService.UpdateValidationResult validateUpdate(Issue2 project, Long issueId, IssueInputParametersImpl issueInputParameters) {
        if (issueInputParameters == null)
            throw new IllegalArgumentException("You must provide a non-null issueInputParameters to update an issue.");

        // Changes the caller's parameters so that fields absent from them are skipped both when
        // populating and when applying, which keeps their current values on the issue.
        issueInputParameters.setRetainExistingValuesWhenParameterNotProvided(true);

        final I18nHelper i18nBean = getI18nHelper(project);
        SimpleErrorCollection errors = new SimpleErrorCollection();

        // setup field values from issueInputParameters
        Map<String, Object> fieldValues = getFieldValues(issueInputParameters);

        ScheduleItem task = null;
        // The lookup runs only for a non-null id; either a null id or an unknown issue gives a
        // result with a null issue and one error message.
        if (issueId == null || (task = JiraHelper2.getIssueById(issueId)) == null) {
            errors.addErrorMessage(i18nBean.getText("issue.service.update.issue.is.null"));
            return new IssueService.UpdateValidationResult(null, errors, fieldValues);
        }

        // Editing is allowed only when the task isEditableBy the user. A refusal is recorded with
        // reason FORBIDDEN.
        if (!checkEditPermission(project, task, i18nBean, errors)) {
            return new IssueService.UpdateValidationResult(null, errors, fieldValues);
        }

        // A separate collection, so only failures from updateIssue discard the updated issue; they
        // are then merged into the errors returned.
        SimpleErrorCollection myErrors = new SimpleErrorCollection();
        final MutableIssue issue = getIssue(task);
        // Validation uses the edit screen renderer for this item, and sendMail is true, so the
        // comment field is also applied when validation passes.
        MutableIssue updatedIssue = updateIssue((User) project.adapt(User.class), issue, issueInputParameters, fieldValues, myErrors, i18nBean, getEditScreenRenderer(project, task), true);
        if (myErrors.hasAnyErrors()) {
            updatedIssue = null;
            errors.addErrorCollection(myErrors);
        }

        return new IssueService.UpdateValidationResult(updatedIssue, errors, fieldValues);
    }


    MutableIssue updateIssue(User remoteUser, MutableIssue issue, IssueInputParameters issueInputParameters, Map<String, Object> fieldValuesHolder, SimpleErrorCollection errors, I18nHelper i18nBean, FieldScreenRenderer fieldScreenRenderer, boolean sendMail) {
        // The operation context shares fieldValuesHolder, so the values populated below are the
        // ones later written by applyFieldUpdates.
        final OperationContextImpl operationContext = new OperationContextImpl(IssueOperations.EDIT_ISSUE_OPERATION, fieldValuesHolder);

        SimpleErrorCollection validationErrors = new SimpleErrorCollection();
        populateAndValidateFields(remoteUser, issue, issueInputParameters, fieldValuesHolder, operationContext, validationErrors, i18nBean, fieldScreenRenderer);

        // only carry on processing if we have no errors
        if (!validationErrors.hasAnyErrors()) {
            applyFieldUpdates(fieldScreenRenderer, issue, remoteUser, fieldValuesHolder, sendMail, issueInputParameters);
        } else {
            // On any validation error nothing is applied and the caller receives null instead of a
            // partly updated issue.
            issue = null;
            errors.addErrorCollection(validationErrors);
        }

        return issue;
    }


    void populateAndValidateFields(final User remoteUser, final MutableIssue issue,
                                   final IssueInputParameters parameters, final Map<String, Object> fieldValuesHolder, final OperationContext operationContext,
                                   final SimpleErrorCollection errors, final I18nHelper i18nBean, final FieldScreenRenderer fieldScreenRenderer) {
        String commentBody = parameters.getCommentValue();
        // A comment is populated and validated on its own, with the layout item from the view
        // screen rather than the edit screen.
        if (commentBody != null) {
            OrderableField field = (OrderableField) fieldManager.getField(SystemSearchConstants.forComments().getFieldId());
            field.populateFromParams(fieldValuesHolder, parameters.getActionParameters());

            field.validateParams(operationContext, errors, i18nBean, issue, getRenderLayoutItem(remoteUser, issue, field));
        }
        boolean retainValues = parameters.retainExistingValuesWhenParameterNotProvided();

        for (OrderableField field : fieldManager.getOrderableFields()) {
            if (!isFieldRelevant(issue, field)) {
                continue;
            } else if (!retainValues || parameters.isFieldPresent(field.getId())) {
                // showAll is true, so a system field absent from the edit screen still gets a
                // layout item for validation, while a custom field absent from it gets null.
                FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem = findLayoutItem(issue, field, fieldScreenRenderer, true);
                field.populateFromParams(fieldValuesHolder, parameters.getActionParameters());
                field.validateParams(operationContext, errors, i18nBean, issue, fieldScreenRenderLayoutItem);
            }
        }
    }

    void applyFieldUpdates(FieldScreenRenderer fieldScreenRenderer, MutableIssue issue, com.atlassian.crowd.embedded.api.User remoteUser, Map<String, Object> fieldValuesHolder, boolean sendMail, IssueInputParameters parameters) {
        if (sendMail) {
            // The comment is written from fieldValuesHolder even when populateAndValidateFields
            // had no comment to populate.
            updateCommentField(issue, remoteUser, fieldValuesHolder);
        }

        // now that validation has happened, run over all relevant fields and update them
        for (OrderableField field : fieldManager.getOrderableFields()) {
            if (!isFieldRelevant(issue, field)) {
                continue;
            }
            // Uses the same filter as populateAndValidateFields, so only fields that were
            // populated and validated are written to the issue.
            if (!parameters.retainExistingValuesWhenParameterNotProvided() || parameters.isFieldPresent(field.getId())) {
                // showAll is false here, so a field not shown on the edit screen is updated with a
                // null layout item.
                field.updateIssue(getFieldLayoutItem(issue, field, fieldScreenRenderer), issue, fieldValuesHolder);
            }
        }
    }

    private boolean isFieldRelevant(MutableIssue issue, OrderableField field) {
        // A custom field counts only when its configuration scheme has a configuration for this
        // issue; system fields always count.
        if (field instanceof CustomField) {
            CustomField customField = (CustomField) field;
            return fieldConfigSchemeManager.getRelevantConfig(issue, customField) != null;
        }

        return true;
    }

    private FieldScreenRenderLayoutItem findLayoutItem(MutableIssue issue, OrderableField field, FieldScreenRenderer fieldScreenRenderer, boolean showAll) {
        for (final FieldScreenRenderTab fieldScreenRenderTab : fieldScreenRenderer.getFieldScreenRenderTabs()) {
            for (FieldScreenRenderLayoutItem item : fieldScreenRenderTab.getFieldScreenRenderLayoutItemsForProcessing()) {
                // Items hidden for this issue are skipped, so the first visible item whose field
                // equals the given field is used.
                if (!item.isShow(issue)) {
                    continue;
                }
                if (field.equals(item.getOrderableField())) {
                    return item;
                }
            }
        }

        if (showAll) {
            // field is not shown on any tab: fall back to a default layout item for non-custom fields
            return createLayoutItem(field);
        }
        return null;
    }

    private FieldScreenRenderLayoutItem createLayoutItem(final OrderableField field) {
        // System fields get a new DefaultLayoutItem; custom fields get null.
        final boolean makeAllVisible = !(field instanceof CustomField);
        return makeAllVisible ? new DefaultLayoutItem() : null;
    }

    private FieldLayoutItem getFieldLayoutItem(MutableIssue issue, OrderableField field, FieldScreenRenderer fieldScreenRenderer) {
        FieldScreenRenderLayoutItem item = findLayoutItem(issue, field, fieldScreenRenderer, false);

        // Returns null when the field has no visible item on the screen.
        return item != null ? item.getFieldLayoutItem() : null;
    }


    I18nHelper getI18nHelper(Issue2 project) {
        // Messages are localised for the User adapted from the Issue2 argument.
        return new I18nBean((User) project.adapt(com.atlassian.crowd.embedded.api.User.class));
    }


    Map<String, Object> getFieldValues(IssueInputParameters issueInputParameters) {
        // A new map, so values populated during validation go into this copy rather than into the
        // map held by the parameters.
        Map<String, Object> fieldValues = new HashMap<String, Object>();
        fieldValues.putAll(issueInputParameters.getFieldValuesHolder());
        return fieldValues;
    }


    //check permission
    boolean checkEditPermission(Issue2 project, ScheduleItem task, I18nHelper i18nBean, SimpleErrorCollection errors) {
        boolean hasPermission = task.isEditableBy(project);
        if (!hasPermission) {
            errors.addErrorMessage(i18nBean.getText("editissue.error.no.edit.permission"), ErrorCollection.Reason.FORBIDDEN);
        }
        return hasPermission;
    }


    MutableIssue getIssue(ScheduleItem task) {
        // The item is adapted to an issue and then rebuilt by the issue factory from its generic
        // value, and that rebuilt issue is the one that receives the field updates.
        final MutableIssue mutableIssue = (MutableIssue) task.adapt(MutableIssue.class);
        return issueFactory.getIssue(mutableIssue.getGenericValue());
    }


    FieldScreenRenderLayoutItem getRenderLayoutItem(com.atlassian.crowd.embedded.api.User user,
                                                    Issue issue, OrderableField field) {
        // Uses the view-issue screen, not the edit screen, to find this field's layout item; the
        // result is then used for both comment validation and the comment update.
        FieldScreenRenderer renderer = fieldScreenRendererFactory.getFieldScreenRenderer(user, issue, IssueOperations.VIEW_ISSUE_OPERATION, false);
        return renderer.getFieldScreenRenderLayoutItem(field);
    }

    void updateCommentField(MutableIssue issue, com.atlassian.crowd.embedded.api.User remoteUser, Map<String, Object> fieldValuesHolder) {
        OrderableField field = (OrderableField) fieldManager.getField(SystemSearchConstants.forComments().getFieldId());
        // Throws if the field has no layout item on the view screen, since getFieldLayoutItem is
        // called on the result without a null check.
        FieldLayoutItem fli = getRenderLayoutItem(remoteUser, issue, field).getFieldLayoutItem();

        field.updateIssue(fli, issue, fieldValuesHolder);
    }


    FieldScreenRenderer getEditScreenRenderer(Issue2 project, ScheduleItem task) {
        Issue issue = (Issue) task.adapt(Issue.class);
        // Built for the edit-issue operation and the adapted User, so layout lookups follow the
        // edit screen as that user sees it.
        return fieldScreenRendererFactory.getFieldScreenRenderer((User) project.adapt(User.class), issue, IssueOperations.EDIT_ISSUE_OPERATION, false);
    }
}
