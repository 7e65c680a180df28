/*
 * Holds one index of the search server: its name, kind and server client, which are fixed at
 * construction. It also holds a StandardAnalyzer and a field-boost configuration that each
 * instance makes for itself. The database, the public-access term and the two discriminators stay
 * null until their setters run, so code that builds security filters from them needs those setters
 * called first.
 */
package com.esri.gw.index.elasticsearch;

import com.esri.gw.config.IndexType;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.index.common.IndexTerm;
import com.esri.gw.index.config.QueryConfigurer;

import java.util.HashMap;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.elasticsearch.client.Client;

/**
 * One index of the search server: its name, its kind, the client of the server, how its searches
 * are parsed and weighed, and the terms its security filters are made of.
 */
public class ElasticSearchClient {

    public static boolean earlyExit;

    private final String name;
    private final IndexType indexType;
    private final Client client;
    /**
     * Each instance creates its own analyzer, used to parse search text.
     */
    private final Analyzer searchAnalyzer = new StandardAnalyzer();
    /**
     * The boost map starts empty; getFieldBoostMap returns the live HashMap, so callers fill in
     * the weights through it.
     */
    private final QueryConfigurer queryConfigurer = new QueryConfigurer(new HashMap<String, Float>());
    private GWDatabase database;
    /**
     * The term that marks public items, used when building security filters.
     */
    private IndexTerm publicAccessTerm;
    /**
     * Null until setSecurityGroupDiscriminator is called.
     */
    private String securityGroupDiscriminator;
    /**
     * Null until setSecurityLicensedItemDiscriminator is called.
     */
    private String securityLicensedItemDiscriminator;

    public ElasticSearchClient(String name, IndexType indexType, Client client) {
        this.name = name;
        this.indexType = indexType;
        this.client = client;
    }

    public String getName() {
        return name;
    }

    public IndexType getIndexType() {
        return indexType;
    }

    public Client getClient() {
        return client;
    }

    public Analyzer getSearchAnalyzer() {
        return searchAnalyzer;
    }

    public QueryConfigurer getQueryConfigurer() {
        return queryConfigurer;
    }

    public GWDatabase getDatabase() {
        return database;
    }

    public void setDatabase(GWDatabase database) {
        this.database = database;
    }

    public IndexTerm getPublicAccessTerm() {
        return publicAccessTerm;
    }

    public void setPublicAccessTerm(IndexTerm publicAccessTerm) {
        this.publicAccessTerm = publicAccessTerm;
    }

    public String getSecurityGroupDiscriminator() {
        return securityGroupDiscriminator;
    }

    public String getSecurityLicensedItemDiscriminator() {
        return securityLicensedItemDiscriminator;
    }

    public void setSecurityGroupDiscriminator(String securityGroupDiscriminator) {
        this.securityGroupDiscriminator = securityGroupDiscriminator;
    }

    public void setSecurityLicensedItemDiscriminator(String securityLicensedItemDiscriminator) {
        this.securityLicensedItemDiscriminator = securityLicensedItemDiscriminator;
    }
}
