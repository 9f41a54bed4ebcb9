// Stand-in for the avrox PreEncodedSpecificDatumWriter, written from this project's calls.
package org.digitalresearch.avrox.io

import java.io.OutputStream
import org.apache.avro.Schema
import org.apache.avro.io.Encoder
import org.apache.avro.specific.SpecificDatumWriter
import org.digitalresearch.avrox.messaging.PreEncoded

/** Writes like SpecificDatumWriter, except a PreEncoded datum's bytes go as they are to out, the encoder's stream. */
class PreEncodedSpecificDatumWriter(out: OutputStream, schema: Schema) extends SpecificDatumWriter[AnyRef](schema) {
  override protected def write(schema: Schema, datum: AnyRef, encoder: Encoder) {
    datum match {
      case p: PreEncoded => encoder.flush(); p.write(out)
      case _ => super.write(schema, datum, encoder)
    }
  }
}
