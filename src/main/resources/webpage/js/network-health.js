// Shows data/network_status.json: each node's name in its status colour.
fetch("data/network_status.json")
  .then(function (response) { return response.json(); })
  .then(function (data) {
    document.getElementById("networkName").textContent = data.networkName;
    document.getElementById("timestamp").textContent = new Date(data.timestamp).toUTCString();
    document.getElementById("alertMessage").textContent = data.alertMessage || "";
    document.getElementById("note").textContent = data.note || "";
    data.nodes.forEach(function (node) {
      var item = document.createElement("li");
      item.textContent = node.name;
      item.style.color = node.statusColor;
      document.getElementById("nodes").appendChild(item);
    });
  });
