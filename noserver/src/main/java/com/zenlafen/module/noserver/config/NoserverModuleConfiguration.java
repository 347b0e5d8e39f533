/*
 * Holds the noserver module's configuration as Jackson binds it from the JSON property. A field
 * absent from the JSON keeps its initial value: null for the pass phrase, false for the four
 * flags. The tests show registration failing when the pass phrase is missing or empty.
 */
package com.zenlafen.module.noserver.config;

/**
 * Filled by Jackson from com.zenlafen.module.noserver.configuration. The flags default to false.
 */
public class NoserverModuleConfiguration {
   /**
    * JSON names such as "passPhrase" bind through the setters; the m_ field names play no part.
    */
   private String m_passPhrase = null;
   private boolean m_useLegacyACLs = false;
   private boolean m_cachingDisabled = false;
   private boolean m_verboseCaching = false;
   private boolean m_distributedCachingEnabled = false;

   public NoserverModuleConfiguration() { }

   public String getPassPhrase() {
      return m_passPhrase;
   }

   public void setPassPhrase(String passPhrase) {
      m_passPhrase = passPhrase;
   }

   public boolean isUseLegacyACLs() {
      return m_useLegacyACLs;
   }

   public void setUseLegacyACLs(boolean useLegacyACLs) {
      m_useLegacyACLs = useLegacyACLs;
   }

   public boolean isCachingDisabled() {
      return m_cachingDisabled;
   }

   public void setCachingDisabled(boolean cachingDisabled) {
      m_cachingDisabled = cachingDisabled;
   }

   public boolean isVerboseCaching() {
      return m_verboseCaching;
   }

   public void setVerboseCaching(boolean verboseCaching) {
      m_verboseCaching = verboseCaching;
   }

   public boolean isDistributedCachingEnabled() {
      return m_distributedCachingEnabled;
   }

   public void setDistributedCachingEnabled(boolean distributedCachingEnabled) {
      m_distributedCachingEnabled = distributedCachingEnabled;
   }
}
