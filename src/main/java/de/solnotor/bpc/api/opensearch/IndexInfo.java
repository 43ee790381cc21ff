/*
 * Holds one index's figures for the index list. The name is fixed at construction; every other
 * value is set afterwards through setters and stays null, zero or false until then. isInState
 * compares the state without regard to case.
 */
package de.solnotor.bpc.api.opensearch;

import java.util.Set;

/**
 * What the index list shows of one index.
 */
public class IndexInfo {

    /**
     * The name of the index, which is the only value needed to create the object and is never
     * changed afterwards.
     */
    private final String index;
    private String health;
    private String state;
    private long docsCount;
    private long docsCountLucene;
    private long docsDeletedLucene;
    /**
     * Sizes are held as long because an index can pass the int limit of 2,147,483,647 bytes, about
     * 2 GiB.
     */
    private long storeSizeInBytes;
    private long primaryStoreSizeInBytes;
    private int numberOfShards;
    private int numberOfReplicas;
    /**
     * This is null until setAliases is called, so readers must allow for that. The set is stored
     * as the same reference it was given.
     */
    private Set<String> aliases;
    private boolean bpcConform;
    private boolean hidden;
    private boolean reindexRunning;

    public IndexInfo(String index) {
        this.index = index;
    }

    /**
     * Returns false for a null expected state, and also when the stored state is null, because
     * equalsIgnoreCase(null) is false. For example, a stored state of "Open" matches "open".
     */
    public boolean isInState(String expectedState) {
        return expectedState != null && expectedState.equalsIgnoreCase(state);
    }

    public String getIndex() {
        return index;
    }

    public String getHealth() {
        return health;
    }

    public void setHealth(String health) {
        this.health = health;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public long getDocsCount() {
        return docsCount;
    }

    public void setDocsCount(long docsCount) {
        this.docsCount = docsCount;
    }

    public long getDocsCountLucene() {
        return docsCountLucene;
    }

    public void setDocsCountLucene(long docsCountLucene) {
        this.docsCountLucene = docsCountLucene;
    }

    public long getDocsDeletedLucene() {
        return docsDeletedLucene;
    }

    public void setDocsDeletedLucene(long docsDeletedLucene) {
        this.docsDeletedLucene = docsDeletedLucene;
    }

    public long getStoreSizeInBytes() {
        return storeSizeInBytes;
    }

    public void setStoreSizeInBytes(long storeSizeInBytes) {
        this.storeSizeInBytes = storeSizeInBytes;
    }

    public long getPrimaryStoreSizeInBytes() {
        return primaryStoreSizeInBytes;
    }

    public void setPrimaryStoreSizeInBytes(long primaryStoreSizeInBytes) {
        this.primaryStoreSizeInBytes = primaryStoreSizeInBytes;
    }

    public int getNumberOfShards() {
        return numberOfShards;
    }

    public void setNumberOfShards(int numberOfShards) {
        this.numberOfShards = numberOfShards;
    }

    public int getNumberOfReplicas() {
        return numberOfReplicas;
    }

    public void setNumberOfReplicas(int numberOfReplicas) {
        this.numberOfReplicas = numberOfReplicas;
    }

    public Set<String> getAliases() {
        return aliases;
    }

    public void setAliases(Set<String> aliases) {
        this.aliases = aliases;
    }

    public boolean isBpcConform() {
        return bpcConform;
    }

    public void setBpcConform(boolean bpcConform) {
        this.bpcConform = bpcConform;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isReindexRunning() {
        return reindexRunning;
    }

    public void setReindexRunning(boolean reindexRunning) {
        this.reindexRunning = reindexRunning;
    }
}
