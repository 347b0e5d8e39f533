/*
 * Holds the environment name from the servlet module's JSON configuration; null when unset.
 */
package com.zenlafen.module.servlet;

public class ServletModuleConfiguration {
   private String m_environment = null;

   public ServletModuleConfiguration() { }
   public String getEnvironment() {
      return m_environment;
   }
   public void setEnvironment(String environment) {
      m_environment = environment;
   }
}
