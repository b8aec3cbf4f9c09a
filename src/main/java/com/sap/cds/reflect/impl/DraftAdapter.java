/*
 * Generates inactive draft copies of draft-enabled entities in a JSON entity model, held as a map
 * from qualified name to entity node. The constructor sorts the entries into draft-enabled
 * entities and service-level DraftAdministrativeData entities, and strips draft annotations from
 * entities marked @cds.external. adapt() must run after the constructor and changes the same nodes
 * and map in place. For each draft entity it rewrites the active node's SiblingEntity, deep-copies
 * the node, redirects the copy's compositions and enclosed associations to their drafts
 * counterparts, and stores the copy under the name with the _drafts suffix.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("deprecation")
public class DraftAdapter {

	/**
	 * Appended to the qualified name of each generated drafts entity, e.g. my.Books becomes
	 * my.Books_drafts.
	 */
	private static final String DRAFTS_SUFFIX_ENTITY = "_drafts";
	private static final String DRAFTS_SUFFIX_TABLE = "_DRAFTS";

	// elements in the admin side
	public static final String IS_ACTIVE_ENTITY = "IsActiveEntity";
	public static final String HAS_ACTIVE_ENTITY = "HasActiveEntity";
	public static final String HAS_DRAFT_ENTITY = "HasDraftEntity";
	public static final String SIBLING_ENTITY = "SiblingEntity";

	public static final String DRAFT_ADMINISTRATIVE_DATA = "DraftAdministrativeData";
	/**
	 * Name of the central admin data entity; it is kept out of the service admin entities and
	 * becomes the target of the admin association on each drafts copy.
	 */
	private static final String ADMINISTRATIVE_DATA_TABLE = "DRAFT."+DRAFT_ADMINISTRATIVE_DATA;
	public static final String DRAFT_UUID = DRAFT_ADMINISTRATIVE_DATA + "_DraftUUID";

	private static final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Literal tokens that replace IsActiveEntity references in SiblingEntity on-conditions; the
	 * same node instances are inserted at every replacement.
	 */
	private static final ObjectNode ZERO = mapper.createObjectNode().put("val", 0);
	private static final ObjectNode ONE = mapper.createObjectNode().put("val", 1);

	/**
	 * The caller's map; adapt() puts the drafts entities into it, so it has to be mutable.
	 */
	private final Map<String,JsonNode> entityObjects;
	/**
	 * Insertion-ordered, so drafts entities are generated in the order of the input map.
	 */
	private final Map<String,JsonNode> draftEntities = Maps.newLinkedHashMap();
	private final Map<String,JsonNode> draftAdministrativeDataServiceEntities = Maps.newLinkedHashMap();

	public DraftAdapter(Map<String, JsonNode> entityObjects) {
		this.entityObjects = entityObjects;
		entityObjects.forEach((name, entity) -> {
			// External entities are checked first, so they never reach draftEntities even when
			// draft-enabled; otherwise an entity counts as draft-enabled when @odata.draft.enabled
			// is true or @Common.DraftNode.PreparationAction is present and not null.
			if (entity.has("@cds.external") && entity.get("@cds.external").asBoolean(false)) {
				// just ignore draft
				((ObjectNode) entity).remove("@odata.draft.enabled");
				((ObjectNode) entity).remove("@Common.DraftNode.PreparationAction");
			} else if ((entity.has("@odata.draft.enabled") && entity.get("@odata.draft.enabled").asBoolean(false))
					|| (entity.has("@Common.DraftNode.PreparationAction") && !entity.get("@Common.DraftNode.PreparationAction").isNull())) {
				draftEntities.put(name, entity);
			} else if (name.endsWith("." + DRAFT_ADMINISTRATIVE_DATA)) {
				if (!name.equals(ADMINISTRATIVE_DATA_TABLE)) {
					// admin entities of services, other than the central admin data table
					draftAdministrativeDataServiceEntities.put(name, entity);
				}
			}
		});
	}

	public void adapt() {
		// Service admin entities are annotated before any drafts entity is generated.
		for (Map.Entry<String, JsonNode> entry : draftAdministrativeDataServiceEntities.entrySet()) {
			addAccessControlAnnotations((ObjectNode) entry.getValue());
		}
		draftEntities.forEach((activeName, active) -> {
			// remove conditions on SiblingEntity.IsActiveEntity for the active side
			removeSiblingIsActiveEntityCondition(active);
			// The copy is taken after the on-condition rewrite, so both sides carry it, but before
			// changeSibling, so only the active side's SiblingEntity is redirected to the drafts
			// entity while the copy's keeps its original target.
			ObjectNode inactive = (ObjectNode) active.deepCopy();
			// Let SiblingEntity point to drafts
			changeSibling(active);
			// replace any composition or forwards association point to active by an association pointing drafts
			changeAssociations(inactive, activeName);
			// admin association points to the admin data table and gets cascading
			changeDraftAdministrativeDataAssociation(inactive);
			// drop the key flag of IsActiveEntity, localized flags and calculations on the inactive side
			adaptElementsOfDraftsEntity(inactive);
			// enforce enablement for inactive side
			inactive.remove("@cds.persistence.skip");
			// Adding to entityObjects while iterating draftEntities is possible because they are
			// separate maps; an existing entry with the drafts name is replaced.
			entityObjects.put(getDraftsEntity(activeName), inactive);
		});
	}

	private void addAccessControlAnnotations(ObjectNode entity) {
		entity.put("@cds.autoexposed", true);
		entity.put("@readonly", true);
	}

	/**
	 * findValue searches at any depth and returns the first field named SiblingEntity; in its on
	 * array each token referring to IsActiveEntity alone becomes ZERO and each
	 * SiblingEntity.IsActiveEntity becomes ONE, in place.
	 */
	private void removeSiblingIsActiveEntityCondition(JsonNode entity) {
		JsonNode sibling = entity.findValue(SIBLING_ENTITY);
		if (sibling != null && sibling.has("on")) {
			ArrayNode on = (ArrayNode) sibling.findValue("on");
			for (int i = 0; i < on.size(); i++) {
				JsonNode token = on.get(i);
				if (isRef(token, IS_ACTIVE_ENTITY)) {
					on.set(i, ZERO);
				} else if (isRef(token, SIBLING_ENTITY, IS_ACTIVE_ENTITY)) {
					on.set(i, ONE);
				}
			}
		}
	}

	/**
	 * True only when the token has a ref array holding exactly the given ids in order, compared as
	 * text; e.g. {"ref":["SiblingEntity","IsActiveEntity"]} matches (SiblingEntity,
	 * IsActiveEntity) but not (IsActiveEntity), because the lengths differ.
	 */
	private static boolean isRef(JsonNode token, String... ids) {
		if (!token.has("ref")) {
			return false;
		}
		ArrayNode ref = (ArrayNode) token.findValue("ref");
		if (ref.size() != ids.length) {
			return false;
		}
		for (int i = 0; i <  ids.length; i++) {
			if (!ids[i].equals(ref.get(i).asText())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs on the active side only: it redirects SiblingEntity to target_drafts and appends to its
	 * on array "and", a ref to SiblingEntity.DraftAdministrativeData_DraftUUID, SQL text and a
	 * $user.id ref. Together these require the sibling's draft UUID to belong to an admin row
	 * whose CreatedByUser is null or equals the current user.
	 */
	private void changeSibling(JsonNode active) {
		// Change SiblingEntity to navigate to inactive
		if (active.has("elements")) {
			ObjectNode elements = (ObjectNode) active.findValue("elements");
			if (elements.has(SIBLING_ENTITY)) {
				ObjectNode sibling = (ObjectNode) elements.get(SIBLING_ENTITY);
				if (sibling.has("target") && sibling.get("target").isTextual()) {
					String target = sibling.get("target").asText();
					sibling.put("target", getDraftsEntity(target));
				}
				if (sibling.findValue("on") != null && sibling.findValue("on").isArray()) {
					ArrayNode on = (ArrayNode) sibling.findValue("on");
					on.add("and");
					ArrayNode refUuid = mapper.createArrayNode();
					refUuid.add(SIBLING_ENTITY);
					refUuid.add(DRAFT_UUID);
					on.add(mapper.createObjectNode().set("ref", refUuid));
					on.add("IN (SELECT DraftUUID FROM DRAFT_DraftAdministrativeData where CreatedByUser is null or");
					ArrayNode userIdRef = mapper.createArrayNode();
					userIdRef.add("$user");
					userIdRef.add("id");
					on.add(mapper.createObjectNode().set("ref", userIdRef));
					on.add("= CreatedByUser)");
				}
			}
		}
	}

	private void changeAssociations(JsonNode inactive, String entityName) {
		forAssociations(inactive, (association, associationName, isComposition) -> {
			if (isComposition || isDraftEnabledAssociation(inactive, entityName, association, associationName)) {
				String targetEntityName = association.get("target").asText();
				if (draftEntities.containsKey(targetEntityName)) {
					association.put("target", getDraftsEntity(targetEntityName));
				} else if (isComposition) {
					association.put("@cascade.all", false);
				}
			} else {
				association.remove("@cascade.all");
				association.remove("@cascade.update");
				association.remove("@cascade.insert");
				association.remove("@cascade.delete");
			}
		});
	}

	private void changeDraftAdministrativeDataAssociation(ObjectNode inactive) {
		// Takes the first field named DraftAdministrativeData at any depth in the copy.
		ObjectNode adminData = (ObjectNode) inactive.findValue(DRAFT_ADMINISTRATIVE_DATA);
		if (adminData != null && adminData.has("target")) {
			adminData.put("target", ADMINISTRATIVE_DATA_TABLE);
			// Entities with @odata.draft.enabled true get full cascading; any other draft entity,
			// such as one enabled only through PreparationAction, gets update cascading only.
			if (inactive.has("@odata.draft.enabled") && inactive.get("@odata.draft.enabled").asBoolean()) {
				adminData.put("@cascade.all", true);
			} else {
				adminData.put("@cascade.update", true);
			}
		}
	}

	private void adaptElementsOfDraftsEntity(ObjectNode inactive) {
	    // On the copy, IsActiveEntity stays an element but is no longer a key.
	    ObjectNode isActiveEntity = (ObjectNode) inactive.findValue(IS_ACTIVE_ENTITY);
			if(isActiveEntity!=null) {
				isActiveEntity.remove("key");
			}
			if(inactive.has("elements")) {
				ObjectNode elements = (ObjectNode) inactive.findValue("elements");
				//remove localized and move $calc to value if there is none
				elements.forEach(e -> {
						if(e.has("localized")) {
					ObjectNode o = (ObjectNode) e;
					o.remove("localized");
						}
						// A calculated element becomes a value expression only when it has no
						// value yet; an existing value takes priority and $calc is left in place.
						if(e.has("$calc") && !e.has("value")) {
					ObjectNode o = (ObjectNode) e;
					o.set("value", o.remove("$calc"));
						}
				});
			}
			if (inactive.has("@cds.persistence.name")) {
				// Only an explicit persistence name is suffixed; entities without one keep no such
				// annotation.
				inactive.put("@cds.persistence.name", inactive.get("@cds.persistence.name").asText()+DRAFTS_SUFFIX_TABLE);
			}
			// Dropping query and projection leaves the copy without a view definition, even when
			// the active entity is a projection.
			inactive.remove("query");
			inactive.remove("projection");
	}

	private boolean isDraftEnabledAssociation(JsonNode entity, String entityName, JsonNode association, String associationName) {
		if (association.has("@odata.draft.enclosed")) {
			return association.get("@odata.draft.enclosed").asBoolean(false);
		}
		if (association.has("$enclosed")) {
			return association.get("$enclosed").asBoolean(false);
		}
		return isBacklinkAssociationInDraftDocument(association, associationName, entityName) // Backlink
			|| isForwardAssociationInDraftDocument(entity, association); // Forwardlink
	}

	// Check if the entity has a child composition that points to the same target
	private boolean isForwardAssociationInDraftDocument(JsonNode entity, JsonNode element) {
		String targetName = element.get("target").textValue();
		// A holder is needed because the lambda cannot assign a local variable; once set, it stays
		// true.
		AtomicBoolean compositionWithSameTarget = new AtomicBoolean(false);

		forAssociations(entity, (composition, compositionName, isComposition) -> {
			if (!isComposition) {
				return;
			}

			String compositionTarget = composition.get("target").asText();
			// Also matching the drafts name covers compositions that the same changeAssociations
			// pass has already redirected on this copy.
			if (compositionTarget.equals(targetName)
				|| compositionTarget.equals(getDraftsEntity(targetName))) {
				compositionWithSameTarget.set(true);
			}
		});
		return compositionWithSameTarget.get();
	}

	// Check if the association is a backlink to another draft document, i.e. the target
	// has a composition to this entity and one side's on-condition refers back via $self.
	private boolean isBacklinkAssociationInDraftDocument(JsonNode association, String associationName, String entityName) {
		// Only associations whose target is a draft entity qualify; each composition of that
		// target pointing back at entityName is tested with both on-conditions, e.g. Orders.items
		// composition with items.parent = $self against OrderItems.parent association.
		AtomicBoolean result = new AtomicBoolean(false);
		if (association.has("target")) {
			String target = association.get("target").asText();
			if (draftEntities.containsKey(target)) {
				JsonNode parent = draftEntities.get(target);

				forAssociations(parent, (composition, compositionName, isComposition) -> {
					if (!isComposition) {
						return;
					}

					String compositionTarget = composition.get("target").asText();
					if (compositionTarget.equals(entityName)) {
						// check the on-condition of either side
						if (hasBacklinkOnCondition(composition, compositionName, associationName) ||
								hasBacklinkOnCondition(association, associationName, compositionName)) {
							result.set(true);
						}
					}
				});
				return result.get();
			}
		}
		return result.get();
	}

	private static boolean hasBacklinkOnCondition(JsonNode partner, String partnerName, String assocName) {
		// Supported On-Condition:
		// partner.assocName = $self
		JsonNode onCondition = partner.get("on");
		// Matches only an on array of exactly three tokens: [{ref:[partnerName, assocName]}, "=",
		// {ref:["$self"]}]; longer or differently shaped conditions return false.
		if (onCondition != null && onCondition.size() == 3) {
			JsonNode left = onCondition.get(0).get("ref");
			JsonNode operator = onCondition.get(1);
			JsonNode right = onCondition.get(2).get("ref");
			if (left != null
					&& left.size() == 2
					&& left.get(0).asText().equals(partnerName)
					&& left.get(1).asText().equals(assocName)
					&& operator.asText().equals("=")
					&& right != null
					&& right.size() == 1
					&& right.get(0).asText().equals("$self")) {
				return true;
			}
		}
		return false;
	}

	// Calls the processor for each association and composition element of the entity
	private void forAssociations(JsonNode entity, AssociationProcessor processor) {
		JsonNode elements = entity.get("elements");
		if (elements != null) {
			elements.fields().forEachRemaining(entry -> {
				String elementName = entry.getKey();
				JsonNode element = entry.getValue();
				// Elements without a type, or with any type other than these two, are skipped, and
				// an entity without elements triggers no calls.
				JsonNode type = element.get("type");
				if (type != null) {
					switch (type.asText()) {
					case "cds.Association":
						processor.process((ObjectNode)element, elementName, false);
						break;
					case "cds.Composition":
						processor.process((ObjectNode)element, elementName, true);
						break;
					default:
						break;
					}
				}
			});
		}
	}

	private static String getDraftsEntity(String entity) {
		return entity + DRAFTS_SUFFIX_ENTITY;
	}
	
	/**
	 * Only these three names count; SiblingEntity and DraftAdministrativeData return false.
	 */
	public static boolean isDraftElement(String element) {
		return IS_ACTIVE_ENTITY.equals(element) 
		|| HAS_ACTIVE_ENTITY.equals(element) 
		|| HAS_DRAFT_ENTITY.equals(element);
	}

	@FunctionalInterface
	private static interface AssociationProcessor {
		void process(ObjectNode association, String associationName, boolean isComposition);
	}
}
