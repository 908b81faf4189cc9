package ai.daldetor.notes;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NotesJobsTest extends AppTest {
    @Test public void homeShowsEmptyList() {
        launch();
        assertTrue(screen().containsAll(java.util.List.of("Daldetor Notes", "A little space for your thoughts.", "+ New note", "More",
                "Your first note starts here.\nTap + New note to begin.")));
    }
}
