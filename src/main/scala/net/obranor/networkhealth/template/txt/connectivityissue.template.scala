/*
 * Builds a plain-text notice that one node failed the connectivity test for the given date. It
 * fills a fixed message with network details from templateData and adds a block for each entry in
 * errorDataList. apply builds the text as a sequence of literal fragments and displayed values.
 * render and f are other entry points that pass their arguments straight to apply, and ref returns
 * the object itself.
 */
package net.obranor.networkhealth.template.txt

import play.twirl.api.TemplateMagic._

import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format

/**
 * Built over TxtFormat with four parameters, so its output is text, and format.raw adds each
 * literal fragment as written.
 */
object connectivityissue extends BaseScalaTemplate[play.twirl.api.TxtFormat.Appendable,Format[play.twirl.api.TxtFormat.Appendable]](play.twirl.api.TxtFormat) with play.twirl.api.Template4[String,String,net.obranor.networkhealth.template.NetworkHealthTemplateData,List[net.obranor.networkhealth.template.ErrorData],play.twirl.api.TxtFormat.Appendable] {

  /**
   * The caller must give utcDate and node already formatted as strings, because they are inserted
   * verbatim into the opening paragraph.
   */
  def apply(utcDate: String, node: String, templateData: net.obranor.networkhealth.template.NetworkHealthTemplateData, errorDataList: List[net.obranor.networkhealth.template.ErrorData]):play.twirl.api.TxtFormat.Appendable = {
    _display_ {
      {

// errorDataList is walked twice, first for one summary block per entry and then, after the
// signature and grant description, for each entry's details under its query term. Both sections
// therefore follow the list's order, and an empty list leaves both empty while the surrounding
// text stays.
Seq[Any](format.raw("""Hello,

Please find below the results for """),_display_(templateData.networkName),format.raw(""" """),format.raw("""Connectivity Test for """),_display_(utcDate),format.raw(""". The Connectivity Test checks for baseline connectivity of Network Sites in the network. We expect every site to return a count. However, """),_display_(node),format.raw(""" """),format.raw("""did not return a count.

Action Required:

Please review the results of the query for your institution. Please investigate cases where you have this result and take corrective action.
"""),_display_(errorDataList.map { errorData =>_display_(Seq[Any](format.raw("""
"""),format.raw("""Query: """),_display_(errorData.queryTerm),format.raw("""
"""),format.raw("""Network Id: """),_display_(errorData.networkId),format.raw("""
"""),format.raw("""Summary: """),_display_(errorData.summary),format.raw("""
"""),format.raw("""Description: """),_display_(errorData.description),format.raw("""
"""),format.raw("""Codec: """),_display_(errorData.codec),format.raw("""
For information on troubleshooting and resolution, check <a href="https://docs.example/wiki/display/SHRINE/"""),_display_(errorData.codec),format.raw("""" target="_blank">the SHRINE Error Codex </a>
Stamp: """),_display_(errorData.timestamp),format.raw("""
"""),format.raw("""Name: """),_display_(errorData.name),format.raw("""
"""),format.raw("""Message: """),_display_(errorData.description),format.raw("""
"""),format.raw("""Details: For detailed stack trace, see section below
""")))}),format.raw("""

"""),format.raw("""We expect to run this test on a regular basis.  If you have questions about analysis or remediation of any issues, please contact """),_display_(templateData.helpContactName),format.raw(""" """),format.raw("""[mailto: <a href="mailto:"""),_display_(templateData.helpContactEmail),format.raw(""""/> ].


Thank You,

"""),_display_(templateData.networkSignature),format.raw("""

"""),_display_(templateData.grantDescription),format.raw("""

"""),_display_(errorDataList.map { errorData =>_display_(Seq[Any](format.raw("""
"""),format.raw("""Stack Trace Details for Term: """),_display_(errorData.queryTerm),format.raw("""

"""),_display_(errorData.details),format.raw("""
""")))}))}
    }
  }

  // Takes the same four arguments in the same order and returns apply's result unchanged.
  def render(utcDate:String,node:String,templateData:net.obranor.networkhealth.template.NetworkHealthTemplateData,errorDataList:List[net.obranor.networkhealth.template.ErrorData]): play.twirl.api.TxtFormat.Appendable = apply(utcDate,node,templateData,errorDataList)

  // Exposes apply as a four-argument function value, so the notice can be passed where a function
  // is expected.
  def f:((String,String,net.obranor.networkhealth.template.NetworkHealthTemplateData,List[net.obranor.networkhealth.template.ErrorData]) => play.twirl.api.TxtFormat.Appendable) = (utcDate,node,templateData,errorDataList) => apply(utcDate,node,templateData,errorDataList)

  // Returns this object typed as its own singleton type.
  def ref: this.type = this

}
