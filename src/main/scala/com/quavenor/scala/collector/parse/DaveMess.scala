/*
 * Builds a coarse shape for each log line and groups those shapes by shared leading characters.
 * main reads each file named on the command line, up to 10000 lines per file, and lexes each line
 * with LogLexer into a fingerprint string. Each non-empty fingerprint goes to a new
 * FingerprintPrefixCalculator for that file. The calculator merges the fingerprint into the stored
 * Prefix sharing its longest common start, or adds a new one. It then prints every prefix with its
 * hit count and weight.
 */
package com.quavenor.scala.collector.parse

import java.io.{InputStreamReader, BufferedReader, FileInputStream, File}
import org.antlr.runtime.{Token, ANTLRStringStream}
import com.quavenor.collector.LogLexer

object DaveMess {

  class FingerprintPrefixCalculator {
    trait WeightingFunction  {
      def applyWeight(value:Double) : Double
    }

    case class FirstLine() extends WeightingFunction  {
      override def applyWeight(value: Double) = value * 2
    }

    case class WhitespacePrefix() extends WeightingFunction {
      override def applyWeight(value: Double) = value * .1
    }

    /**
     * Counts characters other than the placeholders 0, A and W, reading node.value at call time so
     * later truncation changes the result; "A:0/" has 2, giving 100 * 1.2 = 120.
     */
    case class SpecialCharacter(node:Prefix) extends WeightingFunction {
      override def applyWeight(value: Double) = {
        var numSpecial = node.value.count((c) => c != '0' && c != 'A' && c != 'W')

        if (numSpecial == 0) value else value * (1 + .1 * numSpecial)
      }
    }

    import scala.collection.mutable.ListBuffer
    class Prefix(var numHits:Int = 0, var value:String = "", val isFirstLine:Boolean = false) {
      /**
       * The weighting list is fixed at construction, so the whitespace check sees only the initial
       * value, not later shortened ones.
       */
      val functions = ListBuffer[WeightingFunction](SpecialCharacter(this))

      if (isFirstLine) functions.append(FirstLine())
      if (value.startsWith("W")) functions.append(WhitespacePrefix())

      /**
       * Starts at 100 and applies each function in turn; a first-line prefix "A:0" gives 100 * 1.1
       * = 110, then 220.
       */
      def getWeight = {
        var weight = 100.0

        functions.foreach((f) => {
          weight = f.applyWeight(weight)
        })

        weight
      }

      override def toString() = {
        value + "--" + numHits + "(" + getWeight + ")"
      }
    }

    private val prefixes = ListBuffer[Prefix]()

    /**
     * Returns the index of the first differing character from startIndex, so with 0 it is the
     * shared-prefix length: "A0W" and "A0A" give 2.
     */
    def findCommonMatch(left:String, right:String, startIndex:Int) : Int = {
      var index : Int = startIndex

      while (index < left.length() && index < right.length() && left.charAt(index) == right.charAt(index)) {
        index = index + 1
      }

      index
    }

    /**
     * Picks the prefix with the longest nonzero shared start; on ties the earliest stored one wins
     * because only a strictly longer match replaces it.
     */
    def addFingerprint(fingerprint:String) : Unit = {
      var bestMatch : (Int, Prefix) = null

      prefixes.foreach((c) => {
        val matchIndex = findCommonMatch(c.value, fingerprint, 0)

        if (matchIndex > 0) {
          if (bestMatch == null || matchIndex > bestMatch._1) {
            bestMatch = (matchIndex, c)
          }
        }
      })

      if (bestMatch == null) {
        // Only the very first prefix stored gets the first-line bonus.
        prefixes.append(new Prefix(1, fingerprint, prefixes.isEmpty))
      } else {
        bestMatch._2.numHits = bestMatch._2.numHits + 1
        // Shrinks the stored value to the shared part, so prefixes only ever get shorter as lines
        // merge.
        bestMatch._2.value = fingerprint.substring(0, bestMatch._1)
      }
    }

    def print = {
      prefixes.foreach((p) => println(p))
    }

    def predict = {
      // Sorted by weight, highest first.
      val sortedPrefixes = prefixes.map(p => (p, p.getWeight)).sortWith((p1,p2) => p2._2 < p1._2)
      println(sortedPrefixes(0)._1)
      if (sortedPrefixes.length > 1) {
        println(sortedPrefixes(1)._1)
      }
    }
  }

  def main(args: Array[String]) {
    args foreach {
      arg =>
        val file = new File(arg)
        val reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))
        val startTimestamp = System.currentTimeMillis()
        var line = reader.readLine()
        var lineCounter = 0

        val calculator = new FingerprintPrefixCalculator()

        println("Doing file " + arg)

        while (line != null && lineCounter < 10000) {
          try {
            val lexer = new LogLexer(new ANTLRStringStream(line))
            val fingerprint: StringBuilder = new StringBuilder(256)

            var token: Token = lexer nextToken()

            // Letters become "A", digits "0", whitespace "W"; other tokens must be single characters and are kept
            while (token.getType != Token.EOF) {
              var text = token.getText

              if (token.getType == LogLexer.LETTERS) {
                fingerprint.append("A")
              } else if (token.getType == LogLexer.DIGITS || token.getType == LogLexer.DIGIT) {
                fingerprint.append("0")
              }
              else if (token.getType == LogLexer.WSS) {
                fingerprint.append("W")
              } else {
                if (text.length() > 1) {
                  sys.error("Token length > 1 for " + text + " on line " + lineCounter)
                }
                fingerprint.append(text)
              }

              token = lexer nextToken()
            }

            // Reached only when lexing succeeds, so a line that throws is not counted toward the
            // 10000 limit.
            lineCounter = lineCounter + 1

            if (!fingerprint.isEmpty) {
              calculator.addFingerprint(fingerprint.toString())
            }
          } catch {
            case e => println ("error on line " + lineCounter); e.printStackTrace()
          }
          line = reader.readLine()
        }
        reader.close()

        println("")
        calculator.print

        // Covers reading, lexing and the printing of prefixes.
        val elapsed = System.currentTimeMillis() - startTimestamp

        println("Did %d events in %d ms.".format(lineCounter, elapsed))
    }
  }
}
