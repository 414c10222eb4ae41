/*
 * Round-trips each sample message through its connector. The message in a static constant is
 * written to a temporary file and read by ConnectorService into a nested DataSet. One field, found
 * by a slash-separated path, is checked. The same DataSet is then persisted through the same
 * connector to a second file, which must match the input. params builds the connector parameters
 * for each direction, and nested descends one level per path name. The scenario test sends the ORU
 * sample through the engine instead. Each comparison turns \r into \n and trims, so either segment
 * ending matches.
 */
package com.solnolix.etl.connector;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.connector.service.ConnectorRequest;
import com.solnolix.etl.connector.service.ConnectorService;
import com.solnolix.etl.core.engine.EtlResponse;
import com.solnolix.service.ServiceFactory;
import com.solnolix.util.Utils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The message formats (HL7 v2, FHIR, X12 and EDIFACT): a message is read into a nested data set
 * (EDI loops grouped) and the data set, rebuilt through the connector's XML or JSON form, is
 * written back as the same message.
 */
class MessageConnectorsTest {
    /**
     * HL7 v2 segments end in \r. The backslash in the MSH encoding characters is escaped for Java.
     * The two OBX segments give a repeated segment.
     */
    static final String HL7 = "MSH|^~\\&|LAB|HOSP|EHR|HOSP|20240105101500||ADT^A01^ADT_A01|MSG0001|P|2.5\r"
            + "EVN|A01|20240105101500\rPID|1||12345^^^HOSP^MR||Doe^John||19800101|M\rPV1|1|I|W1^101^1\r"
            + "OBX|1|NM|GLU||5.4|mmol/L\rOBX|2|NM|HB||13.2|g/dL\r";
    /**
     * The first OBR group holds two NTE, two OBX and an SPM, and the second OBR holds one NTE.
     * Reading must build nested groups, as the ORU_R01.PATIENT_RESULT path shows, and writing must
     * restore this order exactly.
     */
    static final String ORU = "MSH|^~\\&|LAB|HOSP|EHR|HOSP|20240105101500||ORU^R01^ORU_R01|MSG0002|P|2.5\r"
            + "PID|1||12345\rOBR|1||ORD1\rNTE|1||a\rNTE|2||b\rOBX|1|NM|GLU||5.4\rOBX|2|NM|HB||13.2\rSPM|1|S1\r"
            + "OBR|2||ORD2\rNTE|1||c\r";
    static final String FHIR = "{\"resourceType\":\"Patient\",\"id\":\"p1\",\"name\":[{\"family\":\"Doe\",\"given\":[\"John\"]}],"
            + "\"gender\":\"male\",\"birthDate\":\"1980-01-01\"}";
    /**
     * ISA fields are fixed width, so the padding must survive the round trip for the output to
     * compare equal. Here * separates elements and ~ ends segments. Each PO1/PID pair is expected
     * to be grouped as one PO1LOOP.
     */
    static final String X12 = "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *240105*1015*|"
            + "*00501*000000001*0*P*>~GS*PO*SENDER*RECEIVER*20240105*1015*1*X*004010~ST*850*0001~"
            + "BEG*00*SA*PO123**20240105~PO1*1*10*EA*2.5**VP*PEN~PID*F****Blue pen~PO1*2*5*EA*1.5**VP*PAD~"
            + "PID*F****Note pad~SE*7*0001~GE*1*1~IEA*1*000000001~";
    /**
     * The UNA segment declares the separators, with : for components, + for elements and ' to end
     * a segment. The path QTY01/QTY0102 in the test reads the second component of the first QTY of
     * the first LIN loop, so QTY+21:10 gives 10.
     */
    static final String EDIFACT = "UNA:+.? 'UNB+UNOC:3+SENDER+RECEIVER+240105:1015+1'UNH+1+ORDERS:D:97A:UN'"
            + "BGM+220+PO123+9'DTM+137:20240105:102'LIN+1++PEN:VP'QTY+21:10'QTY+12:3'PRI+AAA:2.5'LIN+2++PAD:VP'"
            + "QTY+21:5'UNS+S'UNT+11+1'UNZ+1+1'";

    /**
     * This is a fresh folder for each test invocation, so the in.msg and out.msg of one parameter
     * row never meet those of another.
     */
    @TempDir
    Path dir;

    /**
     * The params come from an Alias named file with the FileProcessor transport and the given path
     * as URL. CSV props are comma-separated because ';' delimits the CSV columns. They are turned
     * into one line per property, so fhirversion=R4,encodingtype=ENCODING becomes two lines. It is
     * called once for the input file and once for the output file.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    DataSetConnectorParams params(final DataSetConnector connector, final Path file, final String props) {
        final Alias alias = new Alias();
        alias.setName("file");
        alias.setUrl(file.toString());
        alias.setTransport("com.solnolix.io.FileProcessor");
        alias.setParams(props.replace(",", "\n"));
        final DataSetConnectorParams params = connector.getDataSetConnectorParams();
        params.init(alias);
        return params;
    }

    /**
     * Only record 0 is followed, so each path step takes the first occurrence of a loop or group.
     * The cast fails if the field value is not a DataSet.
     */
    static DataSet nested(final DataSet dataSet, final String field) {
        return (DataSet) dataSet.getFieldValue(0, dataSet.getFieldIndex(dataSet.getFieldDef(field)));
    }

    /**
     * The columns are the connector class relative to com.solnolix.etl.connector, the name of the
     * constant holding the message, the props, the field path and the expected value. An empty
     * props column is passed through Utils.makeString before use.
     */
    @ParameterizedTest(name = "{0} {2}")
    @CsvSource(delimiter = ';', value = {
            "hl7.Hl7Connector;HL7;;PID/PID.3/CX.1;12345",
            "hl7.Hl7Connector;ORU;;ORU_R01.PATIENT_RESULT/ORU_R01.PATIENT/PID/PID.3/CX.1;12345",
            "fhir.FhirConnector;FHIR;fhirversion=R4,encodingtype=ENCODING;NAME/FAMILY;Doe",
            "edi.EdifactEdiConnector;X12;;FUNCTIONALGROUP/TRANSACTIONSET/PO1LOOP/PID/PID05;Blue pen",
            "edi.EdifactEdiConnector;EDIFACT;edifactstandard=EDIFACT;INTERCHANGE/MESSAGE/LINLOOP/QTY/QTY01/QTY0102;10",
            "edi.ProgressEdiConnector;EDIFACT;;INTERCHANGE/MESSAGE/BGM/BGM02;PO123"})
    @SuppressWarnings("rawtypes")
    void readsMessageAndWritesItBack(final String connectorClass, final String sample, final String props,
                                     final String path, final String value) throws Exception {
        // get(null) works only because the sample constants are static.
        final String message = (String) getClass().getDeclaredField(sample).get(null);
        final Path in = Files.writeString(dir.resolve("in.msg"), message);
        final Path out = dir.resolve("out.msg");
        final DataSetConnector connector = (DataSetConnector) Class.forName("com.solnolix.etl.connector."
                + connectorClass).getDeclaredConstructor().newInstance();
        final ConnectorService service = ServiceFactory.getService(ConnectorService.class);

        final DataSet read = service.populateDataSet(new ConnectorRequest(null, 0, connector, null,
                params(connector, in, Utils.makeString(props)), "msg", null));

        DataSet node = read;
        final String[] names = path.split("/");
        // Every name except the last descends into a nested DataSet. The last name is read as a
        // plain field of record 0, so X12 ends at PID05 of the first PO1LOOP, which is Blue pen.
        for (int i = 0; i < names.length - 1; i++)
            node = nested(node, names[i]);
        assertEquals(value, String.valueOf(node.getFieldValue(0, node.getFieldIndex(node.getFieldDef(names[names.length - 1])))));

        read.setActualData(null);
        final ConnectorResult result = service.persistDataSet(new ConnectorRequest(null, 0, connector, null,
                params(connector, out, Utils.makeString(props)), "msg", null), read);

        // The connector's result text is the failure message.
        assertEquals(ConnectorResult.OK_CODE, result.getRetCode(), result.getResult());
        assertEquals(message.replace("\r", "\n").trim(), Files.readString(out).replace("\r", "\n").trim());
    }

    @Test
    void scenarioWritesTheHl7MessageItRead() throws Exception {
        final String hl7 = "com.solnolix.etl.connector.hl7.Hl7Connector";
        final Path in = Files.writeString(dir.resolve("in.hl7"), ORU);
        // The output alias is renamed to out so it matches the destination name passed to run.
        final Alias out = FileConnectorsTest.file(dir.resolve("out.hl7").toString(), hl7, null);
        out.setName("out");

        final EtlResponse response = FileConnectorsTest.run("file", "", "out", FileConnectorsTest.file(in.toString(), hl7, null), out);

        // The exception is shown as text when the return code is not 0.
        assertEquals(0, response.getRetCode(), String.valueOf(response.getException()));
        assertEquals(ORU.replace("\r", "\n").trim(), Files.readString(dir.resolve("out.hl7")).replace("\r", "\n").trim());
    }
}
