package dorvabex.game.ui;

import app.ui.Assets;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

/**
 * Lógica de envio no chat:
 *
 * ENTER sem modo privado pendente:
 *   - Envia a mensagem pelo canal ativo.
 *
 * ENTER em modo privado COM alvo já definido:
 *   - Envia diretamente para o destinatário atual (whisperTarget).
 *
 * ENTER em modo privado SEM alvo (replyPending=false, whisperTarget vazio):
 *   - Ativa o modo de resposta (replyPending=true) e limpa o input para o usuário
 *     digitar o nome do destinatário. Não envia nada ainda.
 *
 * ENTER com replyPending=true:
 *   - Lê o nome digitado no input, define como whisperTarget, desativa replyPending
 *     e restaura o input ao padrão do canal privado.
 */
class ChatInputKeyListener extends InputListener {

    final GameHud window;
    
    ChatInputKeyListener(final GameHud window)
    {
        
        this.window = window;
        
    }
    
    @Override
    public boolean keyDown(InputEvent event, int keycode) {
        // The text is trimmed first, so surrounding spaces never count as content or get sent.
        if (keycode == Keys.ENTER) {
            String rawText = window.chatInput.getText().trim();
            // Strips colour tags like [#ff0000] or [RED], so a message made only of tags counts as
            // empty.
            String cleanText = rawText.replaceAll("\\[(#[0-9a-fA-F]{6}|[a-zA-Z]+)\\]", "");

            if (cleanText.isEmpty()) {
                // Sem texto: apenas fecha o chat
                window.closeChat();
                window.markClosedByEnter();
                return true;
            }

            // ── Fluxo de resposta de mensagem privada ─────────────────────────
            // Caso: usuário está no modo privado, ativou o modo de resposta
            // (replyPending=true) e agora está digitando o nome do destinatário.
            if (window.chatMode == ChatChannel.PRIVATE && window.replyPending) {
                // O que foi digitado é o nome do destinatário
                String targetName = cleanText.length() > GameHud.MAX_TARGET_LENGTH
                    ? cleanText.substring(0, GameHud.MAX_TARGET_LENGTH) : cleanText;

                // The recipient comes from the tag-stripped text cut to 15 characters; a
                // 20-character entry keeps only its first 15.
                window.whisperTarget  = targetName;
                window.replyPending = false;

                // Atualiza o botão de destinatário com o novo alvo
                String lang = window.player.getLanguage();
                Assets.setLabelText(window.whisperLabel, Assets.translate(lang, "id_chat_with") + ": " + window.whisperTarget);

                // Atualiza o painel de destinatário e refaz o layout
                window.updateWhisperPanel();
                window.layoutHud(window.stage.getWidth(), window.stage.getHeight());

                // Limpa o input para a próxima mensagem e muda o placeholder
                window.chatInput.setText("");
                window.refreshChatPlaceholder();
                window.refreshSendBubble();
                window.stage.setKeyboardFocus(window.chatInput);
                return true;
            }

            // ── Fluxo normal de envio ─────────────────────────────────────────
            // Privado sem alvo: ativa o modo de resposta (usuário digitará o nome)
            if (window.chatMode == ChatChannel.PRIVATE && (window.whisperTarget == null || window.whisperTarget.trim().isEmpty())) {
                // Nothing is sent yet; the next ENTER takes the typed text as the recipient. A
                // target of only spaces counts as missing.
                window.replyPending = true;
                window.chatInput.setText("");
                window.refreshChatPlaceholder();
                window.refreshSendBubble();
                window.updateWhisperPanel();
                window.stage.setKeyboardFocus(window.chatInput);
                return true;
            }

            // Monta a mensagem como o jogador enviou para exibir localmente
            String sender = window.player.getName();
            // The local echo is added before sending, so it still shows if the send throws;
            // failures are only logged. The tag-stripped text is what gets sent.
            switch (window.chatMode) {
                case LOCAL -> {
                    window.addLocalMessage(sender + ": " + cleanText);
                    // The world message is added only when sendChat did not throw.
                    try { window.net.sendChat(cleanText); window.world.setMessage(sender, cleanText, 0); } catch (Exception ex) { Gdx.app.error("GameUI", "Falha ao enviar chat local", ex); }
                }
                case GLOBAL  -> {
                    window.addGlobalMessage(sender + ": " + cleanText);
                    // Global and guild reuse sendChannelChat with a fixed name in the recipient position.
                    try { window.net.sendChannelChat("World", cleanText); } catch (Exception ex) { Gdx.app.error("GameUI", "Falha ao enviar global", ex); }
                }
                case PRIVATE -> {
                    window.addWhisperMessage(sender + ": " + cleanText);
                    try {
                        window.net.sendChannelChat(window.whisperTarget, cleanText);
                    } catch (Exception ex) { Gdx.app.error("GameUI", "Falha ao enviar private", ex); }
                }
                case GUILD   -> {
                    window.addGuildMessage(sender + ": " + cleanText);
                    try { window.net.sendChannelChat("*g", cleanText); } catch (Exception ex) { Gdx.app.error("GameUI", "Falha ao enviar guild", ex); }
                }
            }
            // Every send path clears the input and keeps keyboard focus on it.
            window.chatInput.setText("");
            window.refreshChatPlaceholder();
            window.refreshSendBubble();
            window.stage.setKeyboardFocus(window.chatInput);
            return true;
        }
        // Either Control key works; its state is polled from Gdx.input, not read from the event.
        if ((Gdx.input.isKeyPressed(Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Keys.CONTROL_RIGHT)) && keycode == Keys.A) {
            window.chatInput.selectAll();  // seleciona tudo no textfield
            return true;  // consome o evento, não propaga
        }
        // Other keys are left unhandled, so other listeners still get them.
        return false;
    }
}
