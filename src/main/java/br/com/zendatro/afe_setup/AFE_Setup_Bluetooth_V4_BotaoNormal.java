package br.com.zendatro.afe_setup;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

import ketai.net.bluetooth.KetaiBluetooth;
import ketai.sensors.KetaiSensor;

import processing.core.PApplet;
import processing.core.PFont;

public class AFE_Setup_Bluetooth_V4_BotaoNormal extends PApplet {

Activity activity;

KetaiBluetooth bt;
KetaiSensor sensor;
CircularDisplay dispAcc;
/**
 * This default equals 5/15, one third of full scale. It is replaced in setup by the slider value.
 */
float setPnt = 0.33333333F;
String device_name = "AFE1.0";
float accelerometerX, accelerometerY, accelerometerZ;
PFont fonte_titulo, fonte_bot;
float density;
/**
 * This holds the unparsed bytes of the current Bluetooth chunk.
 */
Queue<Byte> byteQueue = new LinkedList<Byte>();
/**
 * When true, the next frame's setpoint overwrites the slider.
 */
boolean first_run = true;

// Variável para controlar o tempo
double previousBt=0.0; // usado para verificar a conexão
double previousData=0.0;

// Listas para gerenciar botões e sliders
ArrayList<Button> buttons = new ArrayList<Button>();
ArrayList<Slider> sliders = new ArrayList<Slider>();

// Cores da interface
int bgColor = 0xff0b3139;
int face = 0xff247181;
int rotulo = 0xffffffff;    // branco
int destaque1 = 0xffff0000; // vermelho
int destaque2 = 0xff00ff00; // verde
int destaque3 = 0xff0000ff; // azul
int apagado = 0xff104a55;
int aceso = 0xff31a4bc;     // azul para leds e fontes


Button bt1, bt2, bt3, bt4 ,bt5;
Slider slider1;

//******** ---- Variáveis usadas para processar os dados Bluetooth --------*******
volatile float   bt_accel;       // processa dados descritos no protocolo
/**
 * These are written in processData and read by draw(). They are volatile so writes from the
 * Bluetooth callback are seen when the next frame is drawn.
 */
volatile float   bt_setpoint;    // processa dados descritos no protoocolo
volatile boolean bt_breakFlag;   // processa dados descritos no protocolo
volatile float   bt_alpha;       // processa dados descritos no protoocolo

//******** -------------------------------------------------------------*******
// Estados do processador de Bluetooth.
final int STATE_WAIT_FOR_HEADER = 0;
final int STATE_HEADER_A = 1; // Recebeu o 'A', esperando 'F'
final int STATE_HEADER_F = 2;
final int STATE_HEADER_E = 3;

int currentState = STATE_WAIT_FOR_HEADER;
//******** -------------------------------------------------------------*******


public static void main(String[] passedArgs) {
  // This is only used when launched as a desktop sketch. Extra arguments are passed on to PApplet.
  String[] appletArgs = new String[] { "AFE_Setup_Bluetooth_V4_BotaoNormal" };
  if (passedArgs != null) {
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }
}


// Procura o cabeçalho "AFE" e, em seguida, monta o quadro de 13 bytes
public void handleByte(byte b) {
  // Frame on the wire: 'A' 'F' 'E', one flags byte, then three little-endian floats, 16 bytes in
  // all.
  switch (currentState) {
    case STATE_WAIT_FOR_HEADER:
      if (b == 'A') {
        currentState = STATE_HEADER_A;
      }
      break;

    case STATE_HEADER_A:
      // Another 'A' keeps the search at this step, so "AAFE" is matched as a header; any other
      // byte but 'F' restarts it.
      if (b == 'F') {
        currentState = STATE_HEADER_F;
      } else if (b != 'A') {
        currentState = STATE_WAIT_FOR_HEADER; // Reinicia
      }
      break;

    case STATE_HEADER_F:
      if (b == 'E') {
        currentState = STATE_HEADER_E;
      } else {
        currentState = STATE_WAIT_FOR_HEADER; // Reinicia
      }
      break;

    case STATE_HEADER_E:
      // The flags byte is the byte just received, so only 12 more are needed. onBluetoothDataEvent
      // puts a whole chunk in byteQueue before feeding it here one byte at a time, so polling here
      // takes the frame body straight out of that chunk. onBluetoothDataEvent holds the flags byte
      // back until the whole body has arrived, so a frame split across reads is not dropped.
      if (byteQueue.size() >= 12) {
        byte[] packet = new byte[13];
        packet[0] = b;  // primeiro byte após o cabeçalho (flags)
        for (int i = 1; i < 13; i++) {
          packet[i] = byteQueue.poll();
        }
        processData(packet);
      }
      // The state returns to header search whether or not a frame was decoded, so the next frame
      // must begin with "AFE" again.
      currentState = STATE_WAIT_FOR_HEADER;
      break;
  }
}


public void settings() {
  fullScreen();
}

/**
 * bt is created here, before setup() runs checkPermissions, which may call setupBluetooth right
 * away.
 */
public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  bt = new KetaiBluetooth(this);
  println(">>>>>>>>>>> Creating KetaiBluetooth");
}

// inicializa o setup
public void setup() {
  density = displayDensity;
  orientation(PORTRAIT);
  keepScreenOn();

  // Fontes
  fonte_titulo = createFont("arial.ttf", 30*density, true);
  fonte_bot = createFont("arial.ttf", 20*density, true);
  
  // Inicializa sensor de acelerometro
  sensor = new KetaiSensor(this);
  sensor.start();
  
  // Cria botao, sliders e indicadores
  setupButtons();
  setupSliders();
  dispAcc = new CircularDisplay(width / 2, height / 2 + 50*density, 280, destaque1, aceso , apagado, bgColor, rotulo);
  
  
  // This copies the slider's clamped initial value, 0.5, into the setpoint shown on the dial.
  setPnt = slider1.getValue();
  background(bgColor);
  activity = getActivity();
  
  // Verifica e solicita permissão para Bluetooth
  checkPermissions();
}



public void draw() {
  // Limpa a tela com a cor de fundo
  background(bgColor);
  // This is called every frame, which keeps the rate at 30 fps. The fade timings in
  // CircularDisplay count frames at that rate.
  frameRate(30);

  // Desenha o título
  drawTitulo();

  // Desenha e gerencia os botões
  displayButtons();

  // Desenha o indicador de acelerometro
  dispAcc.display("val: " + nf(-bt_accel, 2, 2), bt_accel / 15.0F, setPnt);

  // Desenha e gerencia o slider
  displaySliders();

  // The Bluetooth buttons and the slider accept input only while the named device is connected.
  if (isDeviceConnected(device_name)) { 
    bt1.setEnabled(true);
    bt2.setEnabled(true);
    bt3.setEnabled(true);
    bt4.setEnabled(true);
    bt5.setEnabled(true);
    slider1.setEnabled(true);
  } else {
    bt1.setEnabled(false);
    bt2.setEnabled(false);
    bt3.setEnabled(false);
    bt4.setEnabled(false);
    // bt5 stays enabled while disconnected, but its handler still sends only when connected.
    bt5.setEnabled(true);
    slider1.setEnabled(false);
    drawDesc();
  }
  
  // checkAndReconnect blocks for 1.5 s when disconnected, so while disconnected the UI stalls for
  // about that long once a second.
  if (millis() - previousBt > 1000) { // Verifica a cada 1s
    checkAndReconnect();
    previousBt = millis(); // Atualiza o tempo
  }
}


// Método para exibir todos os botões
public void displayButtons() {
  for (Button button : buttons) {
    button.display();
  }
}



// Método para exibir os sliders
public void displaySliders() {
  for (Slider slider : sliders) {
    slider.display();
  }
}

// Método para lidar com pressionamentos do mouse
public void mousePressed() {
  handleMousePressed();  // Chama o método que trata os cliques
  
  for (Slider slider : sliders) {
    slider.mousePressed();
  }
}

// Método para lidar com arrastamentos (drag) do mouse
public void mouseDragged() {
  for (Slider slider : sliders) {
    slider.mouseDragged();
  }
}


// Método para lidar com soltura do mouse
public void mouseReleased() {
  handleMouseReleased();
  
  for (Slider slider : sliders) {
    slider.mouseReleased();
  }
}



// Evento do acelerômetro
public void onAccelerometerEvent(float x, float y, float z) {
  accelerometerX = x;
  accelerometerY = y;
  accelerometerZ = z;
}



// Gerencia o botão de voltar
public void backPressed() {
  exit();
}

// converte para radianos
public float degToRad(float degrees) {
  return degrees * PI / 180;
}



/////////////////////-- CLASSES --/////////////////////

//////////////-- CRIA O BOTÃO --////////////

class Button {
  /**
   * x, y, w and h are in pixels. Only the corner radius is scaled by density.
   */
  float x, y, w, h, radius;    // Propriedades do botão
  String label;                // Texto exibido no botão
  int colorSteady, colorOnClick;  // Cores do botão: fixa e ao clicar
  boolean isPressed;           // Estado do botão (pressionado ou não)
  boolean isEnabled;           // Habilita ou desabilita o botão
  Runnable clickEvent;         // Evento executado ao clicar

  // Construtor do botão
  Button(float x, float y, float w, float h, float radius, String label, int colorSteady, int colorOnClick) {
    this.x = x;
    this.y = y;
    this.w = w;
    this.h = h;
    this.radius = radius * density;  // Ajusta ao tamanho da tela
    this.label = label;
    this.colorSteady = colorSteady;
    this.colorOnClick = colorOnClick;
    this.isPressed = false;
    this.isEnabled = true;
  }

  // Define um evento para o clique
  public void setOnClick(Runnable clickEvent) {
    this.clickEvent = clickEvent;
  }

  // Habilita ou desabilita o botão
  public void setEnabled(boolean state) {
    isEnabled = state;
  }

  // Exibe o botão na tela
  public void display() {
    fill(isPressed ? colorOnClick : colorSteady);
    noStroke();
    rect(x, y, w, h, radius);

    fill(255);  // Texto na cor branca
    textAlign(CENTER, CENTER);
    textFont(fonte_bot);
    text(label, x + w / 2, y + h / 2);
  }

  // Verifica se o mouse está sobre o botão
  public boolean isMouseOver() {
    return mouseX > x && mouseX < x + w && mouseY > y && mouseY < y + h;
  }

  // Lida com a pressão do mouse
  public void mousePressed() {
    if (isEnabled && isMouseOver()) {
      isPressed = true;
    }
  }

  // Lida com a soltura do mouse
  public void mouseReleased() {
    // A click needs press and release both inside the button while it is enabled. Dragging out
    // cancels it.
    if (isEnabled && isPressed && isMouseOver()) {
      if (clickEvent != null) {
        clickEvent.run();
      }
    }
    // This is cleared on every release, so a press never carries over to a later touch.
    isPressed = false;
  }
}




//////////////////////-- FUNÇÕES INTERNAS DA CLASSE BOTÃO --//////////////////

public void setupButtons() {
  // Configura os botões
  bt1 = new Button((width - 0.9F * width) / 2, 60*density, 0.9F * width, 50*density, 10, "Zerar Frenagem (max)", face, aceso);
  // Buttons bt1 to bt4 are stacked 10 dp apart, each 90% of the width and centred. bt5 has a fixed
  // height of 710 dp.
  bt2 = new Button((width - 0.9F * width) / 2, bt1.y + bt1.h + 10*density, 0.9F * width, 50*density, 10, "Ler Limite em Uso (lim)", face, aceso);
  bt3 = new Button((width - 0.9F * width) / 2, bt2.y + bt2.h + 10*density, 0.9F * width, 50*density, 10, "Enviar Limite (lim)", face, aceso);
  bt4 = new Button((width - 0.9F * width) / 2, bt3.y + bt3.h + 10*density, 0.9F * width, 50*density, 10, "Salvar Limite (lim)", face, aceso);
  bt5 = new Button((width - 0.9F * width) / 2, 710*density, 0.9F * width, 50*density, 10, "Teste/Alerta", face, aceso);
  
  // Define a ação ao clicar no botão
  bt1.setOnClick(new Runnable() {
    public void run() {
      println("Bot\u00c3\u00a3o bt1 clicado!");
      dispAcc.resetMax(); // zera a frenagem max
    }
  });
  buttons.add(bt1);

  bt2.setOnClick(new Runnable() {
    public void run() {
      println("Bot\u00c3\u00a3o bt2 clicado!");
      // This reads the setpoint from the last frame received. It sends nothing to the device.
      if (isDeviceConnected(device_name)) { slider1.setValue(abs(bt_setpoint/15)); setPnt = slider1.getValue(); }
    }
  });
  buttons.add(bt2);
  
  bt3.setOnClick(new Runnable() {
    public void run() {
      println("Bot\u00c3\u00a3o bt3 clicado!");
        if (isDeviceConnected(device_name)) { 
          // The slider range [1/15, 1] maps to a sent limit of -1.0 to -15.0. A slider at 0.5
          // sends "s:-7.5000".
          float limiar_enviado = -15.0F * slider1.getValue();
          // Locale.US keeps '.' as the decimal separator whatever the phone's locale is.
          String msg = String.format(Locale.US, "s:%.4f", limiar_enviado); // Usar Locale.US para garantir que o ponto seja o separador
          byte[] cmnd = msg.getBytes(); // Converte a string para um array de bytes
      
          println("Sending message: " + msg);
          for (int i = 0; i < cmnd.length; i++) {
            println("cmnd[" + i + "] = 0x" + hex(cmnd[i] & 0xFF) + " (char: " + (char) cmnd[i] + ")");
          }
      
          // USA O MÉTODO DEDICADO PARA ENVIO
          bt.writeToDeviceName(device_name, cmnd);
        }
    }
  });
  buttons.add(bt3);
  
  bt4.setOnClick(new Runnable() {
    public void run() {
      println("Bot\u00c3\u00a3o bt4 clicado!");      
        if (isDeviceConnected(device_name)) { 
          String msg = "x";
          byte[] cmnd = msg.getBytes();
          println("Sending message: x");
          for (int i = 0; i < cmnd.length; i++) {
            println("cmnd[" + i + "] = 0x" + hex(cmnd[i] & 0xFF) + " (char: " + (char) cmnd[i] + ")");
          }
          bt.writeToDeviceName(device_name, cmnd);
       }
    }
  });
  buttons.add(bt4);
  
  bt5.setOnClick(new Runnable() {
    public void run() {
      println("Bot\u00c3\u00a3o bt5 clicado!");
        if (isDeviceConnected(device_name)) { 
          String msg = "!"; // Comando de teste/alerta
          byte[] cmnd = msg.getBytes();
          println("Sending message: !");
          for (int i = 0; i < cmnd.length; i++) {
            println("cmnd[" + i + "] = 0x" + hex(cmnd[i] & 0xFF) + " (char: " + (char) cmnd[i] + ")");
          }
          bt.writeToDeviceName(device_name, cmnd);
        }
    }
  });
  buttons.add(bt5);
}




/////////////////-- CRIA O ELEMENTO SLIDER --//////////////


// Classe Slider
class Slider {
  float x, y, w, h, radius;      // Propriedades do slider
  float value;                   // Valor atual do slider (0.0 a 1.0)
  float minValue, maxValue;      // Limites do slider
  int colorSteady, colorOnDrag;  // Cores do botão central
  int trackColor;                // Cor da barra
  boolean isDragging;            // Estado do arrasto do mouse
  boolean isEnabled;             // Estado habilitado/desabilitado
  float buttonX;                 // Posição X do botão central
  Runnable changeEvent;

  // Construtor do slider
  Slider(float x, float y, float w, float h, float radius, int colorSteady, int colorOnDrag, int trackColor) {
    this.x = x;
    this.y = y;
    this.w = w;
    this.h = h;
    // x, y, w and h are already in pixels, and only the knob radius is scaled.
    this.radius = radius * density;
    this.colorSteady = colorSteady;
    this.colorOnDrag = colorOnDrag;
    this.trackColor = trackColor;
    this.isDragging = false;
    this.isEnabled = true;
    this.value = 0.5F;
    this.minValue = 0.0F;
    this.maxValue = 1.0F;
    this.buttonX = x + value * w;
  }

  // Define o evento de alteração do valor
  public void setOnChange(Runnable changeEvent) {
    this.changeEvent = changeEvent;
  }

  // Define limites personalizados
  public void setLimits(float min, float max) {
    minValue = min;
    maxValue = max;
    // This re-clamps the current value, 0.5 from the constructor, into the new limits.
    setValue(value); // Atualiza o valor para estar dentro dos limites
  }

  // Define valor inicial
  public void setValue(float newValue) {
    // buttonX follows value, so the knob moves with programmatic changes too.
    value = constrain(newValue, minValue, maxValue);
    buttonX = x + value * w;
  }

  // Habilita ou desabilita
  public void setEnabled(boolean state) {
    isEnabled = state;
  }

  // Verifica se o mouse está sobre o botão central
  public boolean isMouseOverButton() {
    float dx = mouseX - buttonX;
    float dy = mouseY - (y + h / 2);
    // Dragging starts only when the touch lands inside the knob's circle, not anywhere on the
    // track.
    return sqrt(dx * dx + dy * dy) < radius;
  }

  // Exibe o slider na tela
  public void display() {
    // Desenha a barra
    fill(trackColor);
    noStroke();
    rect(x, y + h / 2 - h / 8, w, h / 4, h/8);

    // Desenha o botão central
    fill(isDragging ? colorOnDrag : colorSteady);
    ellipse(buttonX, y + h / 2, radius * 2, radius * 2);
  }

  // Lida com o arrasto do mouse
  public void mouseDragged() {
    if (isEnabled && isDragging) {
      // This keeps the knob within the track. value is then clamped again to minValue..maxValue,
      // and the knob follows the clamped value.
      buttonX = constrain(mouseX, x, x + w);
      // Calcula o novo valor com base na posição
      value = (buttonX - x) / w;
      // Normaliza o valor para os limites definidos
      value = constrain(value, minValue, maxValue);
      buttonX = x + value * w;
      // Chama o evento de alteração, se definido
      if (changeEvent != null) {
        changeEvent.run();
      }
    }
  }

  // Lida com o clique do mouse
  public void mousePressed() {
    if (isEnabled && isMouseOverButton()) {
      isDragging = true;
    }
  }

  // Lida com a soltura do mouse
  public void mouseReleased() {
    isDragging = false;
  }

  // Retorna o valor atual
  public float getValue() {
    return value;
  }
}


public void setupSliders() {
  // Configura o slider
  slider1 = new Slider(50*density, 600*density + 40*density, 280*density, 40*density, 20, face, aceso, apagado);
  // The lower limit of 1/15 keeps the sent limit at -1.0 or below, never 0.
  slider1.setLimits(1/15.0F, 1); // Define limites personalizado
  slider1.setOnChange(new Runnable() {
    public void run() {
      setPnt = slider1.getValue();
    }
  });
  sliders.add(slider1); // Adiciona à lista
}





////////////////////////--------- CRIA OS MARCADORES CIRCULARES -----/////////////////
class CircularDisplay {
  float x, y, extRadius, intRadius, val, set, max, fade1, fade2;
  String label;
  int colorHighlightPos;
  int colorHighlightNeg;
  int colorBackground;
  int colorTop;
  int colorLabel;

  CircularDisplay(float x, float y, float extRadius, String label, int colorHighlightPos, int colorHighlightNeg, int colorBackground, int colorTop, int colorLabel) {
    this.x = x;
    this.y = y;
    this.label = label;
    this.extRadius = extRadius;
    this.intRadius = extRadius * 0.8F;
    this.colorHighlightPos = colorHighlightPos;
    this.colorHighlightNeg = colorHighlightNeg;
    this.colorBackground = colorBackground;
    this.colorLabel = colorLabel;
    this.colorTop = colorTop;
    val = 0.0F;
    set = 0.0F;
    max = 0;
    fade1 = 0.0F;
    fade2 = 0.0F;
  }
  
  CircularDisplay(float x, float y, float extRadius, int colorHighlightPos, int colorHighlightNeg, int colorBackground, int colorTop, int colorLabel) {
    this.x = x;
    this.y = y;
    this.label = "";
    this.extRadius = extRadius;
    this.intRadius = extRadius * 0.8F;
    this.colorHighlightPos = colorHighlightPos;
    this.colorHighlightNeg = colorHighlightNeg;
    this.colorBackground = colorBackground;
    this.colorLabel = colorLabel;
    this.colorTop = colorTop;
    val = 0.0F;
    set = 0.0F;
    max = 0;
    fade1 = 0.0F;
    fade2 = 0.0F;
  }

  public float getMax() {
    return max;
  }

  public void resetMax() {
    max = 0;
  }

  /**
   * val1 and st are fractions of 15, clamped to [-1, 1]. A reading of 7.5 gives 0.5, a half turn
   * of the arc.
   */
  public void display(String label, float val1, float st) {
    val = constrain(val1, -1.0F, 1.0F); // Limita o valor entre -1 e 1
    set = constrain(st, -1.0F, 1.0F);
    this.label = label;
    // The -90° rotation puts angle 0 at the top, so positive values sweep clockwise from twelve
    // o'clock.
    float rotationAngle = -degToRad(90);

    // Atualiza valor máximo alcançado
    if (bt_breakFlag && val > max) {
      // The peak is only tracked while the break flag is set, and only for positive values.
      max = val;
    }

    // Desenha o fundo do visor circular
    pushMatrix();
    translate(x, y);
    rotate(rotationAngle);
    fill(colorBackground , 255);
    if (bt_breakFlag) {
      stroke(colorHighlightPos);
      strokeWeight(intRadius * 0.03F * density);
    } else noStroke();
    // extRadius is passed to circle() as a diameter, scaled by density here.
    circle(0, 0, extRadius * density);

    // Desenha o arco colorido com base no valor
    
    if (val > 0) {
      noStroke();
      fill(colorHighlightPos, 255);
      // Values within ±0.025, which is ±0.375 before scaling by 15, draw no arc.
      if (val > 0.025F) arc(0, 0, extRadius * density, extRadius * density, 0, TWO_PI * val, PIE);
    } else {
      noStroke();
      fill(colorHighlightNeg, 255);
      if (val < -0.025F) arc(0, 0, extRadius * density, extRadius * density, TWO_PI * val, 0, PIE);
    }

    // Desenha o círculo interno
    noStroke();
    fill(colorTop, 255);
    circle(0, 0, intRadius * density);
    popMatrix();

    // desenha o holofote

    float tam = 0.15F;

    // Salva o estado anterior das transformações
    pushMatrix();
    translate(x, y);

    // Each frame above the limit restarts both fades at full strength.
    if (val > set) {
      fade1 = 1.0F;
      fade2 = 1.0F;
    }

    if (fade1 >= 0.3F) {
      // At 0.96 per frame the warning stays solid for about 30 frames, roughly 1 s at 30 fps,
      // before fade1 drops below 0.3.
      fade1 *= 0.96F;
      fill(255, 255, 0);
      stroke(255, 255, 0);
      strokeWeight(intRadius * 0.04F * density); // Espessura da borda
      strokeJoin(ROUND); // Tipo de junção da borda
      triangle(tam * -intRadius * density, -0.1F * intRadius * density, 0, -0.30F * intRadius * density, tam * intRadius * density, -0.1F * intRadius * density);
      fill(0); // letras em preto
      noStroke();
      rect(-0.02F * intRadius * density, -0.25F * intRadius * density, 0.04F * intRadius * density, 0.08F * intRadius * density, 0.02F * intRadius * density); // barra vertical
      circle(0, -0.14F * intRadius * density, 0.04F * intRadius * density); // bolinha
    } else if (fade1 < 0.3F && fade2 > 0) {
      // fade2 keeps its value of 1 through the first phase and decays only here. It reaches the
      // 0.005 cutoff after about 64 frames.
      fade2 *= 0.92F;
      // As fade2 shrinks, the inner circle is drawn more opaque over the warning. The first pass
      // gives alpha 39 and it approaches 255.
      int alfa = PApplet.parseInt(255 - pow(fade2, 2) * 255);
      fill(255, 255, 0);
      stroke(255, 255, 0); // Define a cor da borda (amarelo)
      strokeWeight(intRadius * 0.04F * density); // Espessura da borda
      strokeJoin(ROUND); // Tipo de junção da borda
      triangle(tam * -intRadius * density, -0.1F * intRadius * density, 0, -0.30F * intRadius * density, tam * intRadius * density, -0.1F * intRadius * density);
      fill(0); // letras em preto
      noStroke();
      rect(-0.02F * intRadius * density, -0.25F * intRadius * density, 0.04F * intRadius * density, 0.08F * intRadius * density, 0.02F * intRadius * density); // barra vertical
      circle(0, -0.14F * intRadius * density, 0.04F * intRadius * density); // bolinha
      fill(colorTop, alfa);
      circle(0, 0, intRadius * density); // círculo interno alpha
      if (fade2 <= 0.005F) fade2 = 0.0F;
    }
    noFill(); 
    stroke(0xffa0a0a0);
    strokeWeight(intRadius * 0.01F * density); // Espessura da borda
    strokeJoin(ROUND); // Tipo de junção da borda
    triangle(tam * -intRadius * density, -0.1F * intRadius * density, 0, -0.30F * intRadius * density, tam * intRadius * density, -0.1F * intRadius * density);    
    
    // Exibe o texto val
    fill(colorHighlightNeg);
    textAlign(CENTER, CENTER);
    textSize(0.1F*intRadius*density);
    text(label, 0, 0);  // Alinhado ao centro do holofote

    // Exibe o texto max
    fill( colorHighlightPos);
    text("max: " + nf(-15.0F*max, 2, 2), 0, 25*density);  // Alinhado ao centro do holofote

    // Exibe o texto set
    fill(colorLabel);
    text("lim: " + nf(-15.0F*set, 2, 2), 0, 50*density);

    // Restaura o estado anterior das transformações
    popMatrix();

    noStroke();
    // Marcador de valor máximo
    float alt_marcador = extRadius / 10;
    float raio_interno = intRadius / 2;
    float pos_agulha = (raio_interno - alt_marcador) * density;
    // After resetMax the peak marker is hidden until a new peak is recorded.
    if (max > 0) {
      pushMatrix();
      translate(x, y);
      // The marker is drawn below the centre, so the extra PI brings it to the top to line up with
      // the arc's zero. The TWO_PI * max turn then matches the arc end.
      rotate(TWO_PI * max + PI);
      fill(colorHighlightPos);
      triangle(-(raio_interno / 10) * density, (extRadius / 2) * density + alt_marcador * density, 0, (extRadius / 2) * density, (raio_interno / 10) * density, (extRadius / 2) * density + alt_marcador * density);
      popMatrix();
    }
    // Desenha o marcador de set point (agulhinha)
    pushMatrix();
    translate(x, y);
    // This uses the same mapping as the peak marker, so the needle sits where an arc of value set
    // would end.
    rotate(TWO_PI * set + PI);
    fill(rotulo, 200);
    triangle(-(raio_interno / 10) * density, pos_agulha, 0, pos_agulha + alt_marcador * density, (raio_interno / 10) * density, pos_agulha);
    popMatrix();
  }
}

public void drawDesc(){
  fill(0,127);
  rect(0, 0, width, height);
 
  float py = height / 2.0F;
  float px = width / 2.0F;
 
    textAlign(CENTER, CENTER);
    fill(255);
    textSize(30*density);
    text("Desconectado...", px, py);
  
}



/**
 * packet holds 13 bytes: index 0 is the flags byte and 1..12 are the three floats. The byte order
 * must match the sender.
 */
public void processData(byte[] packet) {
  // MAPEAMENTO DOS BYTES (LITTLE-ENDIAN)
  
  // Byte 0: flags - Bit 0 (b0): breakFlag
  bt_breakFlag = (packet[0] & 0x01) != 0;
  
  // Bytes 1-4: bt_accel
  bt_accel = ByteBuffer.wrap(packet, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat()*-1;
  
  // Bytes 5-8: bt_setpoint
  bt_setpoint = ByteBuffer.wrap(packet, 5, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
  
  // After start or a reconnect, the slider is loaded once from the device's setpoint. The slider
  // limits clamp it to [1/15, 1], so a setpoint of -5.0 gives 0.3333.
  if (first_run) {
    slider1.setValue(abs(bt_setpoint / 15.0F));
    setPnt = slider1.getValue();
    first_run = false;
  }
  
  // Bytes 9-12: bt_alpha
  bt_alpha = ByteBuffer.wrap(packet, 9, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
}


public void onBluetoothDataEvent(String who, byte[] data) {
  for (int i = 0; i < data.length; i++) 
  { byteQueue.add(data[i]); }
  
  // handleByte may poll bytes from this same queue while building a packet, so the queue can empty
  // faster than one byte per pass. After a header, the rest of the frame waits here for the next
  // read until its 13 bytes are all in the queue.
  while (!byteQueue.isEmpty() && !(currentState == STATE_HEADER_E && byteQueue.size() < 13)) { 
    handleByte(byteQueue.poll()); 
    }
}  

/**
 * Connects by looking up the paired address for device_name, then blocks 1.5 s before printing the
 * status.
 */
public void setupBluetooth() {
  bt.start();
  String msg;
  if (bt.isStarted()) { 
    println(">>>>>>> Bluetooth ativo <<<<<<<");
    bt.getPairedDeviceNames();
    bt.connectDevice(bt.lookupAddressByName(device_name));
    delay(1500);
    msg =  bt.toString();
   } else { msg = "Bluetooth n\u00c3\u00a3o est\u00c3\u00a1 ativo"; } 
   println(msg);
}



public void checkAndReconnect() {
  if (!isDeviceConnected(device_name)) {
    println("Tentando reconectar ao dispositivo...");
    bt.connectDevice(bt.lookupAddressByName(device_name));
    delay(1500);
    // The next decoded frame reloads the slider from the device's setpoint.
    first_run = true;
  }
}

/**
 * Matches by exact name only, so any connected device named device_name counts.
 */
public boolean isDeviceConnected(String targetName) {
  ArrayList<String> connected = bt.getConnectedDeviceNames();
  for (String name : connected) {
    if (name.equals(targetName)) {
      return true;
    }
  }
  return false;
}


public void handleMousePressed() {
  for (Button button : buttons) {
    button.mousePressed();
  }
}

public void handleMouseReleased() {
  for (Button button : buttons) {
    button.mouseReleased();
  }
}

public void onActivityResult(int requestCode, int resultCode, Intent data) {
    println("########### " + requestCode + ":" + resultCode + "!" + "\n" + "DATA:" + "\n" + data + "\n\n");
    // Result is forwarded to bt because KetaiBluetooth expects it through onActivityResult.
    bt.onActivityResult(requestCode, resultCode, data);
}

/**
 * On Android 12+ Bluetooth setup waits for the permission result (request code 1). Older versions
 * start it at once.
 */
public void checkPermissions() {
  String msg;
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // SDK 31+
    // Verifica se todas as permissões (CONNECT e SCAN) estão concedidas
    if (activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != 
        PackageManager.PERMISSION_GRANTED 
        || activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != 
        PackageManager.PERMISSION_GRANTED) {
      activity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 1);
      return;
    }
    msg = "Passou geral!";
  } else { // SDK < 31 (pré-Android 12)
    msg = "Passou direto!";
  }
  println(msg);
  setupBluetooth(); 
}

public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
  if (requestCode == 1) {
    // Only the first result, BLUETOOTH_CONNECT, is checked, and SCAN is not.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      setupBluetooth();
    } else {
      println("Permiss\u00c3\u00a3o BLUETOOTH_CONNECT negada.");
    }
  }
}


public void drawTitulo() {
    float larg_painel = 0.9F*width;
    float pos_x = (width - larg_painel)/2;
    
    textAlign(LEFT, CENTER);
    fill(255);
    textSize(30*density);
    text("SafeBrake Bluetooth", pos_x, 30*density);
    textSize(15*density);
    text("V1.0", width-60*density, 40*density);
  }

// Mantem a tela ligada 
public void keepScreenOn(){
  getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
}

@Override
public void onResume() {
  // The flag is set again when the app returns from the background.
  super.onResume();
  //should also do this again as we move back into the app (e.g: back from sleep)
  keepScreenOn();
}

}
