package ru.pelririx.hclans;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Console;

class ConsoleTest extends PluginTestBase {

    private List<String> run(String... lines) throws Exception {
        int start = server.lines.size();
        Console console = new Console(server);
        for (String line : lines) {
            console.handle(line);
        }
        return server.lines.subList(start, server.lines.size());
    }

    @Test
    void issueScriptShowsEachStepAndTheClanSurvivesARestart() throws Exception {
        String shown = String.join("\n", run(
                "join Player1",
                "join Player2",
                "Player1 /clan",
                "Player1 /clan create Wolves",
                "click Player1 24",
                "Player1 /clan invite Player2",
                "Player2 /clan accept Wolves",
                "papi Player2 %hclans_clan% %hclans_members% %hclans_roles%",
                "tab Player1 /clan ",
                "/hclans levels Wolves addexp 150",
                "Player3 /clan",
                "nonsense"));
        assertTrue(shown.contains("[Player1] message: &8[&6Кланы&8] &7Вы не в клане."), shown);
        assertTrue(shown.contains("[Player1] inventory: &8[&6Кланы&8] &8Создание клана (27)"), shown);
        assertTrue(shown.contains("[Player1] message: &8[&6Кланы&8] &aКлан Wolves создан."), shown);
        assertTrue(shown.contains("[Player2] message: &8[&6Кланы&8] &7Вас пригласили в клан &fWolves&7. &a/clan accept Wolves (hover: &aПринять; click: run_command /clan accept Wolves)"), shown);
        assertTrue(shown.contains("[Player2] papi: &x&F&F&5&5&5&5W&x&F&F&7&7&3&3o"), shown);
        assertTrue(shown.contains(" 2 &7Участник"), shown);
        assertTrue(shown.contains("[Player1] tab: delete, invite, kick"), shown);
        assertTrue(shown.contains("[console] &8[&6Кланы&8] &aКлан Wolves: уровень 2, опыт 150."), shown);
        assertTrue(shown.contains("Player3 is not online"), shown);
        assertTrue(shown.contains("unknown line: nonsense"), shown);

        restart();
        shown = String.join("\n", run("join Player1", "Player1 /clan"));
        assertTrue(shown.contains("[Player1] message: &8[&6Кланы&8] &7Вы глава клана &fWolves&7, участников: &f2"), shown);
    }
}
