// The stand-in's custom fields, field screens, layouts and renderers, over the store.
package stubs.jira;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.greenhopper.api.rank.RankService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.OperationContext;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderTab;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.operation.IssueOperation;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The editable (orderable) fields are the custom fields and the comment; all custom fields are
 * global (they apply to every project and issue type), and every issue uses one field layout.
 */
public class Fields implements CustomFieldManager, FieldManager, FieldScreenManager, FieldLayoutManager,
		FieldScreenRendererFactory, FieldConfigSchemeManager {
	private static final String TYPES = "com.atlassian.jira.plugin.system.customfieldtypes:";
	private static final FieldConfig GLOBAL = new FieldConfig() {
	};
	private static final FieldLayoutItem LAYOUT_ITEM = new FieldLayoutItem() {
	};
	private static final OrderableField COMMENT = new CommentField();

	private final Store store;

	Fields(Store store) {
		this.store = store;
	}

	/** The custom field types the stand-in knows, by key; null for any other key. */
	static FieldType type(String key) {
		String[][] names = { { "float", "Number Field" }, { "datepicker", "Date Picker" },
				{ "textfield", "Text Field (single line)" }, { "textarea", "Free Text Field (unlimited text)" },
				{ "select", "Select List" }, { "labels", "Labels" } };
		if (key.equals("com.pyxis.greenhopper.jira:gh-sprint")) {
			return new FieldType(key, "Jira Sprint Field");
		}
		if (key.equals(RankService.RANK_TYPE)) {
			return new FieldType(key, "Global Rank");
		}
		if (key.equals(TYPES + "datetime")) {
			return new DateTimeCFType(key, "Date Time");
		}
		for (String[] name : names) {
			if (key.equals(TYPES + name[0])) {
				return new FieldType(key, name[1]);
			}
		}
		return null;
	}

	public CustomField createCustomField(String fieldName, String description, CustomFieldType fieldType,
			CustomFieldSearcher customFieldSearcher, List contexts, List issueTypes) {
		// The description, searcher, contexts and issue types are ignored in this stub, and every
		// field it makes is global; Jira stores them with the new field.
		return store.addCustomField(fieldName, ((FieldType) fieldType).getKey());
	}

	public CustomField getCustomFieldObject(Long id) {
		return store.customFields.get(id);
	}

	public CustomField getCustomFieldObjectByName(String name) {
		for (CustomFieldImpl field : store.customFields.values()) {
			if (field.getName().equals(name)) {
				return field;
			}
		}
		return null;
	}

	public List<CustomField> getCustomFieldObjects() {
		return new ArrayList<CustomField>(store.customFields.values());
	}

	/**
	 * The project and issue types are ignored in this stub, so every custom field comes back; Jira
	 * returns only the fields whose context covers that project and those issue types.
	 */
	public List<CustomField> getCustomFieldObjects(Long projectId, List<String> issueTypeIds) {
		return getCustomFieldObjects();
	}

	public List<CustomFieldSearcher> getCustomFieldSearchers(CustomFieldType customFieldType) {
		// Any non-null type gets one new searcher with no behaviour in this stub, unlike Jira,
		// which returns the searchers registered as valid for that type.
		if (customFieldType == null) {
			return Collections.emptyList();
		}
		return Collections.<CustomFieldSearcher>singletonList(new CustomFieldSearcher() {
		});
	}

	public CustomFieldType getCustomFieldType(String key) {
		return type(key);
	}

	public OrderableField getField(String id) {
		return getOrderableField(id);
	}

	public OrderableField getOrderableField(String id) {
		if (COMMENT.getId().equals(id)) {
			return COMMENT;
		}
		for (CustomFieldImpl field : store.customFields.values()) {
			if (field.getId().equals(id)) {
				return field;
			}
		}
		return null;
	}

	public Set<OrderableField> getOrderableFields() {
		Set<OrderableField> fields = new LinkedHashSet<OrderableField>(store.customFields.values());
		fields.add(COMMENT);
		return fields;
	}

	public boolean isOrderableField(String id) {
		return getOrderableField(id) != null;
	}

	public FieldScreen getFieldScreen(Long id) {
		return store.screens.get(id);
	}

	public FieldLayout getFieldLayout(Issue issue) {
		// The issue is ignored in this stub: every issue gets a layout that answers one shared
		// item for any field, whereas Jira picks the layout from the project's field configuration
		// scheme and the issue type.
		return new FieldLayout() {
			public FieldLayoutItem getFieldLayoutItem(OrderableField field) {
				return LAYOUT_ITEM;
			}
		};
	}

	/** Renders the default screen: one tab with the screen's editable fields. */
	public FieldScreenRenderer getFieldScreenRenderer(User remoteUser, Issue issue, IssueOperation issueOperation,
			boolean onlyShownCustomFields) {
		// The user, issue, operation and onlyShownCustomFields are ignored in this stub, which
		// always renders the default screen; Jira picks the screen from the issue type screen
		// scheme and the operation.
		final List<FieldScreenRenderLayoutItem> items = new ArrayList<FieldScreenRenderLayoutItem>();
		for (String fieldId : store.screens.get(FieldScreen.DEFAULT_SCREEN_ID).fieldIds) {
			OrderableField field = getOrderableField(fieldId);
			if (field != null) {
				items.add(new RenderItem(field));
			}
		}
		final FieldScreenRenderTab tab = new FieldScreenRenderTab() {
			public List<FieldScreenRenderLayoutItem> getFieldScreenRenderLayoutItemsForProcessing() {
				return items;
			}
		};
		return new FieldScreenRenderer() {
			public List<FieldScreenRenderTab> getFieldScreenRenderTabs() {
				return Collections.singletonList(tab);
			}

			public FieldScreenRenderLayoutItem getFieldScreenRenderLayoutItem(OrderableField orderableField) {
				return new RenderItem(orderableField);
			}
		};
	}

	public FieldConfig getRelevantConfig(Issue issue, CustomField field) {
		// Every issue gets the one global config in this stub; Jira gives the config of the field
		// context that covers the issue's project and issue type, and null when none does.
		return GLOBAL;
	}

	private static class RenderItem implements FieldScreenRenderLayoutItem {
		private final OrderableField field;

		RenderItem(OrderableField field) {
			this.field = field;
		}

		public FieldLayoutItem getFieldLayoutItem() {
			return LAYOUT_ITEM;
		}

		public OrderableField getOrderableField() {
			return field;
		}

		public boolean isShow(Issue issue) {
			// Every field shows in this stub, unlike Jira, which hides a field that its layout
			// item marks hidden.
			return true;
		}
	}

	/** A screen of the stand-in, with its one tab. */
	static class Screen implements FieldScreen, FieldScreenTab {
		private final Long id;
		private final String name;
		final List<String> fieldIds;

		Screen(Long id, String name, String... fieldIds) {
			this.id = id;
			this.name = name;
			this.fieldIds = new ArrayList<String>(Arrays.asList(fieldIds));
		}

		public boolean containsField(String fieldId) {
			return fieldIds.contains(fieldId);
		}

		public FieldScreenTab getTab(int tabPosition) {
			if (tabPosition != 0) {
				throw new IndexOutOfBoundsException("Screen " + name + " has one tab");
			}
			return this;
		}

		public void addFieldScreenLayoutItem(String fieldId) {
			fieldIds.add(fieldId);
		}
	}

	/** The comment field: the stand-in keeps no comments, so it takes a comment and stores nothing. */
	private static class CommentField implements OrderableField {
		public String getId() {
			return "comment";
		}

		public void populateFromParams(Map<String, Object> fieldValuesHolder, Map<String, String[]> inputParameters) {
			if (inputParameters.containsKey(getId())) {
				fieldValuesHolder.put(getId(), inputParameters.get(getId())[0]);
			}
		}

		public void validateParams(OperationContext operationContext, ErrorCollection errorCollection, I18nHelper i18n,
				Issue issue, FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem) {
		}

		public void updateIssue(FieldLayoutItem fieldLayoutItem, MutableIssue issue, Map fieldValueHolder) {
		}

		public void updateValue(FieldLayoutItem fieldLayoutItem, Issue issue, ModifiedValue modifiedValue,
				IssueChangeHolder issueChangeHolder) {
		}
	}

	/** A custom field; its values are kept on the issues, by the field's numeric id. */
	public static class CustomFieldImpl implements CustomField {
		private final Long id;
		private final String name;
		private final FieldType type;

		CustomFieldImpl(Long id, String name, FieldType type) {
			this.id = id;
			this.name = name;
			this.type = type;
		}

		public String getId() {
			return "customfield_" + id;
		}

		public Long getIdAsLong() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getNameKey() {
			return name;
		}

		public CustomFieldType getCustomFieldType() {
			return type;
		}

		public boolean isEditable() {
			return true;
		}

		public Object getValue(Issue issue) {
			return issue.getCustomFieldValue(this);
		}

		/** Writes the value to the stored issue, and to the given issue object. */
		public void createValue(Issue issue, Object value) {
			((IssueImpl) issue).values.put(id, value);
			IssueImpl stored = Store.get().issue(issue.getId());
			if (stored != null) {
				stored.values.put(id, value);
			}
		}

		public void removeValueFromIssueObject(MutableIssue issue) {
			((IssueImpl) issue).setCustomFieldValue(this, null);
		}

		/** Jira stores the field's own definition here; the stand-in keeps definitions in memory, so nothing is left to write. */
		public void store() {
		}

		public void populateFromParams(Map<String, Object> fieldValuesHolder, Map<String, String[]> inputParameters) {
			if (inputParameters.containsKey(getId())) {
				fieldValuesHolder.put(getId(), inputParameters.get(getId()));
			}
		}

		public void validateParams(OperationContext operationContext, ErrorCollection errorCollection, I18nHelper i18n,
				Issue issue, FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem) {
			try {
				type.valueOf((String[]) operationContext.getFieldValuesHolder().get(getId()));
			} catch (IllegalArgumentException e) {
				errorCollection.addErrorMessage(name + ": " + e.getMessage());
			}
		}

		public void updateIssue(FieldLayoutItem fieldLayoutItem, MutableIssue issue, Map fieldValueHolder) {
			if (fieldValueHolder.containsKey(getId())) {
				((IssueImpl) issue).setCustomFieldValue(this, type.valueOf((String[]) fieldValueHolder.get(getId())));
			}
		}

		/** Writes the new value to the stored issue and records the change. */
		public void updateValue(FieldLayoutItem fieldLayoutItem, Issue issue, ModifiedValue modifiedValue,
				IssueChangeHolder issueChangeHolder) {
			IssueImpl stored = Store.get().issue(issue.getId());
			if (modifiedValue.getNewValue() == null) {
				stored.values.remove(id);
			} else {
				stored.values.put(id, modifiedValue.getNewValue());
			}
			issueChangeHolder.addChangeItem(new ChangeItemBean("custom", name, null, string(modifiedValue.getOldValue()),
					null, string(modifiedValue.getNewValue())));
		}

		private static String string(Object value) {
			return value == null ? null : value.toString();
		}

		public String toString() {
			return name;
		}
	}
}
