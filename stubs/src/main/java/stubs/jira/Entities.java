// The stand-in's entity store (ofbiz delegator): rows such as change groups and change items, and issue rows.
package stubs.jira;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.history.ChangeItemBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilDateTime;

public class Entities implements DelegatorInterface {
	private final Store store;

	Entities(Store store) {
		this.store = store;
	}

	/** Stores a new row with a new id. */
	public GenericValue create(String entityName, Map<String, Object> fields) {
		GenericValue row = new GenericValue(entityName, fields);
		row.set("id", Long.valueOf(store.nextId()));
		table(entityName).add(row);
		return row;
	}

	private List<GenericValue> table(String entityName) {
		List<GenericValue> rows = store.rows.get(entityName);
		if (rows == null) {
			rows = new ArrayList<GenericValue>();
			store.rows.put(entityName, rows);
		}
		return rows;
	}

	/** A change group of the issue, written by the user now, with one change item per bean. */
	GenericValue changeGroup(Long issueId, User user, List<ChangeItemBean> items) {
		Map<String, Object> group = new HashMap<String, Object>();
		group.put("issue", issueId);
		group.put("author", user == null ? null : user.getName());
		group.put("created", UtilDateTime.nowTimestamp());
		GenericValue changeGroup = create("ChangeGroup", group);
		for (ChangeItemBean bean : items) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("group", changeGroup.getLong("id"));
			item.put("fieldtype", bean.getFieldType());
			item.put("field", bean.getField());
			item.put("oldvalue", bean.getFrom());
			item.put("oldstring", bean.getFromString());
			item.put("newvalue", bean.getTo());
			item.put("newstring", bean.getToString());
			create("ChangeItem", item);
		}
		return changeGroup;
	}

	/** The one relation the stand-in keeps: a change group's "ChildChangeItem" rows. */
	public List<GenericValue> getRelated(GenericValue value, String relationName) throws GenericEntityException {
		if (!"ChangeGroup".equals(value.getEntityName()) || !"ChildChangeItem".equals(relationName)) {
			throw new GenericEntityException("No relation " + relationName + " of " + value.getEntityName());
		}
		List<GenericValue> items = new ArrayList<GenericValue>();
		for (GenericValue item : table("ChangeItem")) {
			if (value.getLong("id").equals(item.getLong("group"))) {
				items.add(item);
			}
		}
		return items;
	}

	/** Writes the row over the stored row with its id; an issue row goes to the stored issue. */
	public void store(GenericValue value) throws GenericEntityException {
		if ("Issue".equals(value.getEntityName())) {
			IssueImpl issue = store.issue(value.getLong("id"));
			if (issue == null) {
				throw new GenericEntityException("No issue with id " + value.get("id"));
			}
			for (Map.Entry<String, Object> field : value.getAllFields().entrySet()) {
				issue.row.set(field.getKey(), field.getValue());
			}
			return;
		}
		List<GenericValue> rows = table(value.getEntityName());
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).getLong("id").equals(value.getLong("id"))) {
				rows.set(i, new GenericValue(value.getEntityName(), value.getAllFields()));
				return;
			}
		}
		throw new GenericEntityException("No " + value.getEntityName() + " with id " + value.get("id"));
	}
}
