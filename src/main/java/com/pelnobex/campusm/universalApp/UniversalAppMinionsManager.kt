/*
 * Holds the shared organisation selection and the list of organisations on offer, which comes from
 * a listAvailableOrganisations XML service. getMinionOrgs builds the request, calls the service
 * and turns the parsed map into a MinionOrgResponse; callers must assign minionOrgs and
 * selectedOrg themselves. init restores selectedOrg from the MinionSettings preferences and
 * persist writes it back using the same five keys, so the two must change together.
 */
package com.pelnobex.campusm.universalApp

import android.content.Context
import com.pelnobex.campusm.cmApp
import com.pelnobex.campusm.connection.ServiceConnect
import com.pelnobex.campusm.util.NetworkHelper

object UniversalAppMinionsManager {

    /**
     * Set by the org picker's dismiss listener and read for the action bar icon; null means
     * nothing is chosen.
     */
    var selectedOrg: MinionOrg? = null
    var minionOrgs : Collection<MinionOrg> = arrayListOf()

    fun getMinionOrgImage() : String? {
        return selectedOrg?.appIcon
    }

    /**
     * Builds the XML for listAvailableOrganisationsRequest.
     */
    private fun buildOrgListRequest(context: Context) : org.dom4j.Document {
        val xmlDoc = org.dom4j.DocumentHelper.createDocument()

        // The request root is qualified with this default namespace; its children are added
        // through NetworkHelper.
        val namespace = org.dom4j.Namespace("", "http://campusm.gw.com/campusm")
        val qname = org.dom4j.QName("listAvailableOrganisationsRequest",namespace)

        val root = xmlDoc.addElement(qname)
        NetworkHelper.createdom4jElementWithContent(root,"orgCode",cmApp.getMasterOrgCode(context))
        NetworkHelper.createdom4jElementWithContent(root,"password",cmApp.getMasterOrgPassword(context))

        return xmlDoc
    }

    /**
     * Parses a response from listAvailableOrganisationsResponse endpoint. Handles the endpoint returning a
     * single result, multiple results and failure.
     */
    private fun parseOrgListResponse(results: HashMap<String, Any>) : MinionOrgResponse {
        // A non-empty fault string wins over the body and gives a response that carries only the
        // failure reason.
        val failureReason = results["faultstring"] as String?

        if (failureReason != null && failureReason.isNotEmpty()) {
            return MinionOrgResponse(failureReason = failureReason)
        }

        // If the body key is absent this cast throws, and getMinionOrgs catches that and returns
        // null.
        val responseBody = results["listAvailableOrganisationsResponse"] as HashMap<String,Any?>
        val availableOrgs = responseBody["organisations"]

        // One organisation arrives as a map under the organisation key; several arrive as a list
        // of maps.
        if (availableOrgs is HashMap<*,*>) {
            val singleOrg = availableOrgs["organisation"] as HashMap<String, String>
            val parsedOrg = parseOrg(singleOrg)

            // If the single entry lacks a required field, control falls through to the empty
            // response below, because a map is not a List.
            if (parsedOrg != null) {
                return MinionOrgResponse(results = listOf(parsedOrg))
            }
        }
        if (availableOrgs is List<*>) {
            //Cast is absolutely necessary. The java api which creates the hashmap has no idea of any types and so this creates
            //a list of objects. Additionally the generic type cannot be declared on an is cast in Kotlin (compiler makes
            //that decision).
            val availableOrgsCast = availableOrgs as List<HashMap<String,String>>

            val parsedOrgs = mutableListOf<MinionOrg>()

            for (org in availableOrgsCast) {
                val parsedOrg = parseOrg(org)
                if (parsedOrg != null) {
                    parsedOrgs.add(parsedOrg)
                }
            }

            return MinionOrgResponse(results = parsedOrgs)
        }

        // Reached when organisations is missing, has another type, or holds one invalid entry.
        return MinionOrgResponse()
    }

    /**
     * Parses a hashmap representation of an org into a MinionOrg
     */
    private fun parseOrg(raw: HashMap<String,String>) : MinionOrg? {
        val appIcon = raw["appIcon"]
        val orgCode = raw["orgCode"]
        val orgName = raw["appName"]
        val orgMobilePassword = raw["orgMobilePassword"]
        val dcUrl = raw["dcUrl"]

        // The icon is the only optional field, and orgName comes from the appName key.
        if (orgCode == null || orgName == null || orgMobilePassword == null || dcUrl == null) {
            return null
        }
        else {
            return MinionOrg(orgCode, orgMobilePassword, orgName, dcUrl, appIcon)
        }

    }

    fun init(context: Context) {
        val prefs = context.getSharedPreferences("MinionSettings", Context.MODE_PRIVATE)
        val orgCode = prefs.getString("selectedOrgCode", null)
        val orgPassword = prefs.getString("selectedOrgPassword", null)
        val orgName = prefs.getString("selectedOrgName", null)
        val orgAppIcon = prefs.getString("selectedOrgIcon", null)
        val orgDcUrl = prefs.getString("selectedOrgDcUrl", null)

        // Restores only when all four required keys are present; otherwise selectedOrg keeps its
        // current value.
        if (orgCode != null && orgName != null && orgPassword != null && orgDcUrl != null) {
            selectedOrg = MinionOrg(orgCode, orgPassword, orgName, orgDcUrl, orgAppIcon)
        }
    }

    fun persist(context: Context) {
        val prefs = context.getSharedPreferences("MinionSettings", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        // With no selection every value is null, which removes the keys, so a later init restores
        // nothing.
        editor.putString("selectedOrgCode", selectedOrg?.orgCode)
        editor.putString("selectedOrgPassword", selectedOrg?.password)
        editor.putString("selectedOrgName", selectedOrg?.name)
        editor.putString("selectedOrgIcon", selectedOrg?.appIcon)
        editor.putString("selectedOrgDcUrl", selectedOrg?.dcUrl)
        editor.apply()
    }

    fun getMinionOrgs(context: Context) : MinionOrgResponse? {
        try {
            val serviceConnect = ServiceConnect()
            val request = buildOrgListRequest(context)
            serviceConnect.app = context.applicationContext as cmApp
            serviceConnect.dom4jpayload = request
            serviceConnect.url = cmApp.getBaseUrl(context) + "/listAvailableOrganisationsService"

            // A null parsed map and any exception both return null, so callers cannot tell them
            // apart. A service fault instead comes back inside the response.
            val parsedResponse = serviceConnect.callService()

            if (parsedResponse != null) {
                return parseOrgListResponse(parsedResponse)
            }
            else {
                return null
            }
        }
        catch (exception: Exception) {
            exception.printStackTrace()
            return null
        }
    }
}
