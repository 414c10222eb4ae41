/*
 * Checks the data set transformations on a people set of three rows (id, name, pay). The dialog
 * test replaces a grid's data set with a sorted copy; the other tests call each transformator
 * directly, with its params filled from settings. settings builds an in-memory ObjectStorage from
 * key/value pairs. values turns each record into its fields joined by "|", so rows compare as
 * strings such as "1|ann|10".
 */
package com.solnolix.ide.plugin.transformator;

import com.solnolix.etl.common.DataSet;
import com.solnolix.ide.plugin.sqldeveloper.controller.SqlEditorControllerAdapter;
import com.solnolix.ide.plugin.transformator.model.impl.FilterParams;
import com.solnolix.ide.plugin.transformator.model.impl.FilterTransformator;
import com.solnolix.ide.plugin.transformator.model.impl.JoinParams;
import com.solnolix.ide.plugin.transformator.model.impl.JoinTransformator;
import com.solnolix.ide.plugin.transformator.model.impl.MinusParams;
import com.solnolix.ide.plugin.transformator.model.impl.MinusTransformator;
import com.solnolix.ide.plugin.transformator.model.impl.PivotParams;
import com.solnolix.ide.plugin.transformator.model.impl.PivotTransformator;
import com.solnolix.ide.plugin.transformator.model.impl.RemoveDupsParams;
import com.solnolix.ide.plugin.transformator.model.impl.RemoveDupsTransformator;
import com.solnolix.ide.plugin.transformator.model.impl.TransposeParams;
import com.solnolix.ide.plugin.transformator.model.impl.TransposeTransformator;
import com.solnolix.ide.plugin.transformator.model.impl.UnionParams;
import com.solnolix.ide.plugin.transformator.model.impl.UnionTransformator;
import com.solnolix.ide.plugin.transformator.view.swing.TransformatorDialogSwing;
import com.solnolix.mvc.controller.swing.ControllerBundleSwing;
import com.solnolix.mvc.model.ModelImpl;
import com.solnolix.util.ObjectStorage;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.solnolix.etl.EtlTestSupport.values;
import static com.solnolix.ide.plugin.PluginTestSupport.click;
import static com.solnolix.ide.plugin.PluginTestSupport.onEdt;
import static com.solnolix.ide.plugin.PluginTestSupport.query;
import static com.solnolix.ide.plugin.PluginTestSupport.set;
import static com.solnolix.ide.plugin.PluginTestSupport.sqlEditor;
import static com.solnolix.ide.plugin.PluginTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * "Transform Data Set" (licensed "transformator": driven through its own action and classes,
 * behind the plugin's check): the grid's data set is replaced by the transformed one.
 */
class TransformatorPluginTest {

    /** The dialog's settings as the transformator parameters read them. */
    static ObjectStorage settings(final Object... keyValues) {
        // Pairs are read two at a time with the key at the even index; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its last value.
        final Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            values.put((String) keyValues[i], keyValues[i + 1]);
        return new ObjectStorage() {
            // The cast means that a non-String value, such as an editor adapter, throws
            // ClassCastException when read through getString.
            public String getString(final String key) { return (String) values.get(key); }
            public Object getValue(final String key) { return values.get(key); }
            // Writes are dropped, so anything a params object stores back is lost.
            public void setValue(final String key, final Object value) { }
        };
    }

    /**
     * Rows 1 and 3 share name and pay, which the duplicate and pivot checks rely on.
     */
    private static final String PEOPLE = "select * from (values (1,'ann',10),(2,'bob',5),(3,'ann',10)) as t(id, name, pay) order by id";

    private static DataSet people() throws Exception {
        return query("transform", PEOPLE);
    }

    @Test
    void dialogReplacesTheGridsDataSetWithTheSortedOne() throws Exception {
        final SqlEditorControllerAdapter grid = sqlEditor("transform", PEOPLE);

        onEdt(() -> {
            // The action needs a controller, which a Swing controller bundle over an empty model
            // supplies; the call is made inside onEdt.
            new TransformatorAction().invokeAction(new ControllerBundleSwing(new ModelImpl()).getView().getController(),
                    null, null, grid);
            return null;
        });
        final TransformatorDialogSwing dialog = window(TransformatorDialogSwing.class);
        set(dialog, "transformator", "Order By");
        set(dialog, "orderbyorderby", "NAME desc, ID desc");
        click(dialog, "transformatortransformcmd");
        onEdt(() -> null);

        // NAME desc puts bob first, and the two anns are then ordered by ID desc, 3 before 1.
        assertEquals(List.of("2|bob|5", "3|ann|10", "1|ann|10"), values(onEdt(grid::getDataSet)));
        assertFalse(onEdt(dialog::isShowing));
    }

    @Test
    void filterRemoveDuplicatesTransposeAndPivotWorkOnOneDataSet() throws Exception {
        final DataSet ds = people();

        final FilterParams filter = new FilterParams();
        filter.init(settings("filterconditions", "PAY > 8"));
        // Only the two rows with pay 10 pass the PAY > 8 condition.
        assertEquals(List.of("1|ann|10", "3|ann|10"), values(new FilterTransformator().transform(ds, filter)));

        final RemoveDupsParams dups = new RemoveDupsParams();
        dups.init(settings("removedupskey", "NAME,PAY"));
        // With the key NAME,PAY, row 3 repeats row 1's ann|10 and is dropped, while the first row
        // for each key stays.
        assertEquals(List.of("1|ann|10", "2|bob|5"), values(new RemoveDupsTransformator().transform(ds, dups)));

        final TransposeParams transpose = new TransposeParams();
        transpose.init(settings());
        final DataSet turned = new TransposeTransformator().transform(ds, transpose);
        // Transposing gives three records, one per column (id, name, pay); the second record ends
        // with the names of rows 1 to 3.
        assertEquals(3, turned.getRecordCount());
        assertTrue(values(turned).get(1).endsWith("ann|bob|ann"), values(turned).toString());

        final PivotParams pivot = new PivotParams();
        pivot.init(settings("denormalizekey", "NAME", "denormalizemax", "-1", "denormalizedenormalize", "true"));
        // Pivoting on NAME gives one row per name, followed by the id and pay of each of its
        // records; bob has only one record, so his second pair is null.
        assertEquals(List.of("ann|1|10|3|10", "bob|2|5|null|null"), values(new PivotTransformator().transform(people(), pivot)));
    }

    @Test
    void joinMinusAndUnionWithTheGridOfAnotherTab() throws Exception {
        final SqlEditorControllerAdapter second = sqlEditor("transform",
                "select * from (values (1,'x'),(4,'y')) as t(id, note) order by id");
        final SqlEditorControllerAdapter others = sqlEditor("transform",
                "select * from (values (3,'ann',10),(7,'dan',1)) as t(id, name, pay) order by id");

        final JoinParams inner = new JoinParams();
        inner.init(settings("jointype", "1", "joinkey", "ID", "joinseconddataset", second));
        // Join type 1 on ID keeps only the ids found in both sets: 1 pairs with 'x', and 4 has no
        // partner.
        assertEquals(List.of("1|ann|10|x"), values(new JoinTransformator().transform(people(), inner)));

        final JoinParams outer = new JoinParams();
        outer.init(settings("jointype", "2", "joinkey", "ID", "joinseconddataset", second));
        // Join type 2 keeps every people row and leaves note null where the second set has no
        // matching id.
        assertEquals(List.of("1|ann|10|x", "2|bob|5|null", "3|ann|10|null"),
                values(new JoinTransformator().transform(people(), outer)));

        final MinusParams minus = new MinusParams();
        minus.init(settings("minuskey", "ID", "minusseconddataset", second));
        // Rows whose ID appears in the second set are removed, which here is only row 1.
        assertEquals(List.of("2|bob|5", "3|ann|10"), values(new MinusTransformator().transform(people(), minus)));

        final UnionParams all = new UnionParams();
        all.init(settings("uniontype", "1", "unionkey", "ID", "unionseconddataset", others));
        // Union type 1 appends the other set and keeps both 3|ann|10 rows.
        assertEquals(List.of("1|ann|10", "2|bob|5", "3|ann|10", "3|ann|10", "7|dan|1"),
                values(new UnionTransformator().transform(people(), all)));

        final UnionParams distinct = new UnionParams();
        distinct.init(settings("uniontype", "2", "unionkey", "ID", "unionseconddataset", others));
        // Union type 2 with the key ID keeps only one of the two rows with id 3.
        assertEquals(List.of("1|ann|10", "2|bob|5", "3|ann|10", "7|dan|1"),
                values(new UnionTransformator().transform(people(), distinct)));
    }
}
