/*
 * Holds fixed region names as strings, for use wherever a region is looked up by name, such as
 * CacheFactory.getCache. Fields in an interface are implicitly public, static and final, so the
 * explicit modifiers change nothing, and implementing the interface only brings these names into
 * scope.
 */
package com.telmerex.cache;

/**
 * Constants used for region names 
 */
public interface DistributorCacheConstants {
    /**
     * The string is the whole identity of a region: getCache's map treats two names as one region
     * only when they match character for character.
     */
    public static final String REGION_BINARY_META="com.telmerex.broker.binaries.meta.BinaryMeta";
    public static final String REGION_TAXONOMY="com.telmerex.broker.Taxonomies.Taxonomy";
    public static final String REGION_TAXONOMY_META="com.telmerex.broker.Taxonomies.Meta";
    /**
     * Uses the singular Taxonomy segment, unlike the two names above; being a different string, it
     * names a separate region.
     */
    public static final String REGION_TAXONOMY_KEYWORD_COUNT="com.telmerex.broker.Taxonomy.KeywordCount";
    public static final String REGION_TAXONOMY_KEYWORD_RELATIONS="com.telmerex.broker.Taxonomy.KeywordRelations";
    public static final String REGION_CATEGORY="com.telmerex.broker.meta.categorization.Category";
    public static final String REGION_COMPONENT_LINK="com.telmerex.linking.ComponentLink";
    public static final String REGION_COMPONENT_META="com.telmerex.broker.components.meta.ComponentMeta";
    public static final String REGION_ITEM_META="com.telmerex.storage.ItemMeta";
    public static final String REGION_COMPONENT_PRESENTATIONS="com.telmerex.storage.ComponentPresentation";
    public static final String REGION_SCHEMA="com.telmerex.storage.Schema";
    public static final String REGION_REFERENCE_ENTRY="com.telmerex.storage.ReferenceEntry";
    public static final String REGION_COMPONENT_PRESENTATION_META="com.telmerex.broker.componentpresentations.meta.ComponentPresentationMeta";
    public static final String REGION_CUSTOMER_CHARACTERISTIC="com.telmerex.personalization.CustomerCharacteristic";
    public static final String REGION_PAGE_LINK="com.telmerex.linking.PageLink";
    public static final String REGION_PAGE_META="com.telmerex.broker.pages.meta.PageMeta";
    public static final String REGION_TIMEFRAME="com.telmerex.timeframes.Timeframe";
    public static final String REGION_TRACKED_COMPONENT="com.telmerex.tracking.components.TrackedComponent";
    public static final String REGION_TRACKED_COMPONENT_LINK="com.telmerex.tracking.componentlinks.TrackedComponentLink";
    public static final String REGION_TRACKED_PAGE="com.telmerex.tracking.pages.TrackedPage";
    public static final String REGION_TRACKING_KEY="com.telmerex.personalization.TrackingKey";
    public static final String REGION_USER="com.telmerex.user.User";
    public static final String REGION_XSLT="com.telmerex.storage.XSLT";
    public static final String REGION_EXTENSION_DATA="com.telmerex.storage.ExtensionData";
    public static final String REGION_EXTENSION_QUERY_DATA="com.telmerex.storage.QueryExtensionData";
    public static final String REGION_QUERY_PLAN="com.telmerex.storage.QueryPlan";
    public static final String REGION_QUERY_RESULT="com.telmerex.storage.QueryResult";
    public static final String REGION_BINARY_CONTENT="com.telmerex.storage.BinaryContent"; 
    public static final String REGION_COMPONENT_LINK_CLICK="com.telmerex.storage.ComponentLinkClick";
    public static final String REGION_COMPONENT_VISIT="com.telmerex.storage.ComponentVisit";
	
    /**
     * This group separates segments with underscores instead of dots, so a dotted spelling of one
     * of these names would request a different region.
     */
    public static final String REGION_PAGE_LINK_INFO="com_telmerex_linking_PageLinkInfo";
	public static final String REGION_COMPONENT_LINK_INFO="com_telmerex_linking_ComponentLinkInfo";	
	public static final String REGION_TRANSFORMER="com_telmerex_Transformer";
	public static final String REGION_TRANSFORMER_RESULTS="com_telmerex_TransformerResults";
	public static final String REGION_COMPONENT_META_QUERY="com_telmerex_broker_components_meta_componentmeta_QueryResults";
	
	/**
	 * Its last segment is lower case, unlike the dotted names above, and must be spelled exactly
	 * this way wherever the region is requested.
	 */
	public static final String REGION_PUBLICATION="com.telmerex.storage.publication";
}
